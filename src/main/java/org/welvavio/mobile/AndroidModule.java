/*
 * Dagger module for the Android build. The @Binds entries map each platform interface to its
 * Android class, and the @Provides methods build the few objects that need a factory call or a
 * context. Every binding is @Singleton, so the component keeps one instance of each.
 * metricsProvider and deviceSettings read the static application context from ContextModule, so
 * they depend on that context having been recorded. getAndroidDownloader instead takes a Context
 * from the graph, along with the downloader core and engine.
 */
package org.welvavio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import org.welvavio.compatibility.AndroidDownloader;
import org.welvavio.compatibility.AndroidLocalFileProvider;
import org.welvavio.compatibility.AndroidLocalTileProvider;
import org.welvavio.compatibility.AndroidLogFactory;
import org.welvavio.compatibility.AndroidMetricReportingProvider;
import org.welvavio.compatibility.AndroidSQLiteSource;
import org.welvavio.compatibility.AssetResourceProvider;
import org.welvavio.compatibility.BMImageProvider;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ISQLiteSource;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.MobileLocalTileProvider;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.data.AndroidSqlDatabaseProvider;
import org.welvavio.data.SqlDatabaseProvider;
import org.welvavio.offline.DownloadEngine;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.DownloaderCore;
import org.welvavio.offline.NetworkInformation;

/**
 * The Android implementations of the graph's platform types. The providers without arguments
 * read the context ContextModule recorded.
 */
@Module
public interface AndroidModule {
    @Binds
    @Singleton
    ISQLiteSource bindSQLiteSource(AndroidSQLiteSource source);

    @Binds
    @Singleton
    SqlDatabaseProvider bindSqlDatabaseProvider(AndroidSqlDatabaseProvider provider);

    @Binds
    @Singleton
    ResourceProvider bindResourceProvider(AssetResourceProvider provider);

    @Binds
    @Singleton
    ImageProvider bindImageProvider(BMImageProvider provider);

    @Binds
    @Singleton
    LocalFileProvider bindLocalFileProvider(AndroidLocalFileProvider provider);

    @Binds
    @Singleton
    LocalTileProvider bindLocalTileProvider(AndroidLocalTileProvider provider);

    @Binds
    @Singleton
    MobileLocalTileProvider bindMobileLocalTileProvider(AndroidLocalTileProvider provider);

    /**
     * Scoped, so the component holds one AndroidNetworkInformation and therefore registers one
     * connectivity callback.
     */
    @Binds
    @Singleton
    NetworkInformation bindNetworkInformation(AndroidNetworkInformation networkInformation);

    /**
     * Served by the metricsProvider method below, so MetricReporting and
     * AndroidMetricReportingProvider resolve to the same reporter.
     */
    @Binds
    @Singleton
    MetricReporting bindMetricReporting(AndroidMetricReportingProvider metrics);

    /** The process's one reporter, the one the screens reach through getInstance too. */
    @Provides
    @Singleton
    static AndroidMetricReportingProvider metricsProvider() {
        // Passes the application context, not an activity context, so the reporter outlives any
        // screen.
        return AndroidMetricReportingProvider.getInstance(ContextModule.applicationContext());
    }

    @Provides
    @Singleton
    static ILogFactory logFactory() {
        return AndroidLogFactory.getInstance();
    }

    /** Values kept in the app's "device" preferences. */
    @Provides
    @Singleton
    static DeviceSettings deviceSettings() {
        // The preferences object is fetched once and captured by the anonymous class, so every
        // read and write goes to the same "device" file.
        final SharedPreferences preferences = ContextModule.applicationContext().getSharedPreferences("device", Context.MODE_PRIVATE);
        return new DeviceSettings() {
            @Override
            public void putInt(String key, int value) {
                // apply updates memory at once and writes to disk in the background, so the next
                // get sees the value without waiting on storage.
                preferences.edit().putInt(key, value).apply();
            }

            @Override
            public void putLong(String key, long value) {
                preferences.edit().putLong(key, value).apply();
            }

            @Override
            public void putString(String key, String value) {
                preferences.edit().putString(key, value).apply();
            }

            @Override
            public int getInt(String key, int defaultValue) {
                // A missing key gives defaultValue. A key stored under another type makes getInt
                // throw a ClassCastException.
                return preferences.getInt(key, defaultValue);
            }

            @Override
            public long getLong(String key, long defaultValue) {
                return preferences.getLong(key, defaultValue);
            }

            @Override
            public String getString(String key, String defaultValue) {
                return preferences.getString(key, defaultValue);
            }
        };
    }

    @Provides
    @Singleton
    static DownloaderClient getAndroidDownloader(Context context, DownloaderCore core, DownloadEngine engine) {
        // The module's @Singleton scope means this runs once per component, not on each injection.
        return new AndroidDownloader(context, core, engine);
    }
}
