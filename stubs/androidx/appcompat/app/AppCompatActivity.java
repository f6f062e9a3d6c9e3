// Stand-in for androidx.appcompat.app.AppCompatActivity: a ComponentActivity (lifecycle and
// activity-result API) whose support action bar is the platform action bar, so
// setSupportActionBar(toolbar) needs a theme without a window action bar (a NoActionBar theme);
// the night mode chosen with AppCompatDelegate.setDefaultNightMode is applied to its resources.
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends ComponentActivity {
    private android.app.ActionBar wrappedActionBar;
    private ActionBar supportActionBar;

    public AppCompatActivity() {
        super();
    }

    public AppCompatActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        int night = AppCompatDelegate.nightUiModeFor(newBase);
        if (night != Configuration.UI_MODE_NIGHT_UNDEFINED) {
            Configuration override = new Configuration();
            override.uiMode = night;
            applyOverrideConfiguration(override);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.track(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        AppCompatDelegate.untrack(this);
        super.onDestroy();
    }

    /** Makes the toolbar this window's action bar (null removes it). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) return null;
        if (bar != wrappedActionBar) {
            wrappedActionBar = bar;
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
