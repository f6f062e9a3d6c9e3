package org.welvavio.mobile;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;

import org.welvavio.compatibility.AndroidSQLiteSource;
import org.welvavio.mobile.activities.SettingsActivity;

/**
 * The app's Application. Starting the app proper (boot) is left to the first screen or service
 * that needs it, so that a screen can first say that the database is being set up.
 */
public class CTApplication extends Application {
    private MobileApp app;

    /** Applies the night mode that the settings screen keeps for the next start. */
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(SettingsActivity.getCurrentNightModeSetting(this));
    }

    /**
     * Builds the app on the first call (database, object graph, routes, local server) and returns
     * the same app on every call.
     */
    public synchronized MobileApp boot() {
        if (app == null) app = new MobileApp(this);
        return app;
    }

    /** The booted app; boots it if no one has yet. */
    public MobileApp getApp() {
        return boot();
    }

    /**
     * Whether boot still has to set up the database: it has never been created, or never reached
     * a schema version.
     */
    public synchronized boolean isDatabaseUpgradePending() {
        if (app != null) return false;
        File database = getDatabasePath(AndroidSQLiteSource.DATABASE_NAME);
        if (!database.exists()) return true;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return db.getVersion() == 0;
        } catch (RuntimeException e) {
            return true;
        }
    }
}
