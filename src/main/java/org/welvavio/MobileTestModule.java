/*
 * Supplies a Dagger object graph with fixed versions of the services that mobile code asks for.
 * Each @Provides method builds its object directly, and @Singleton makes the component hand out
 * one shared instance per binding. The @Binds method routes DownloaderClient requests to the
 * BaseDownloader the graph can already build. Only logging does real work, through log4j. Apart
 * from the SQLite source and the resource provider, every provider answers with null, zero, false
 * or an empty array and ignores its arguments, so results never depend on earlier calls or their
 * order.
 */
package org.welvavio;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

import org.apache.log4j.Logger;

import org.welvavio.base.Nullable;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.util.RuntimePropertiesProvider;
import org.welvavio.base.util.RuntimePropertiesWrapper;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CPResourceProvider;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.ISQLiteSource;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.Log4jLogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.PixelMatrix;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SQLiteJDBCSource;
import org.welvavio.compatibility.UsageQuota;
import org.welvavio.data.MoeSqlDatabaseProvider;
import org.welvavio.data.SqlDatabase;
import org.welvavio.data.SqlDatabaseProvider;
import org.welvavio.mobile.DeviceSettings;
import org.welvavio.offline.BaseDownloader;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.QueueStatus;

@Module
public interface MobileTestModule {

    /**
     * Calls logFactory() as a plain static method, so this logger comes from a fresh ILogFactory
     * rather than from the singleton one in the graph. Both reach log4j under the name
     * "MobileTest", and log4j returns the same Logger for the same name.
     */
    @Provides
    @Singleton
    static ILogger iLogger() { return logFactory().getLogger("MobileTest"); }

    @Provides
    @Singleton
    static ISQLiteSource iSQLiteSource() { return SQLiteJDBCSource.getInMemoryDatabase(); }

    /**
     * This and the next provider each build a concrete class and expose it only as its interface
     * type, so consumers cannot depend on the concrete class.
     */
    @Provides
    @Singleton
    static ResourceProvider resourceProvider() { return new CPResourceProvider(); }

    @Provides
    @Singleton
    static RuntimePropertiesProvider bindRuntimePropertiesProvider() { return new RuntimePropertiesWrapper(); }

    /**
     * Any request for DownloaderClient gets the BaseDownloader instance, which this module does
     * not build itself. The graph must be able to construct BaseDownloader, or the component
     * cannot be created.
     */
    @Binds
    @Singleton
    DownloaderClient bindDownloaderClient(BaseDownloader downloader);

    @Provides
    @Singleton
    static ILogFactory logFactory() {
        // Both overloads log through log4j under the class or name asked for.
        return new ILogFactory() {
            @Override
            public <T> ILogger getLogger(Class<T> clazz) {
                // Class-based loggers come from LogFactory, so they behave however that factory
                // decides.
                return LogFactory.getLogger(clazz);
            }

            @Override
            public ILogger getLogger(String loggerName) {
                // Each call makes a new Log4jLogger wrapper, but every wrapper for one name shares
                // the same log4j logger.
                return new Log4jLogger(Logger.getLogger(loggerName));
            }
        };
    }

    @Provides
    @Singleton
    static ImageProvider imageProvider() {
        // Every method returns null whatever its input, so code that decodes bytes, streams, SVG
        // or colours here gets no image and has to cope with null.
        return new ImageProvider() {

            @Override
            public DrawableImage getDrawable(InputStream inputStream) {
                return null;
            }

            @Override
            public DrawableImage getDrawable(byte[] bytes) {
                return null;
            }

            @Override
            public DrawableImage getDrawable(int width, int height) {
                return null;
            }

            @Override
            public TileImage getTile(byte[] bytes) {
                return null;
            }

            @Override
            public TileImage getTile(DrawableImage drawableImage) {
                return null;
            }

            @Override
            public TileImage getTile(PixelMatrix pixelMatrix) {
                return null;
            }

            @Override
            public TileImage getTile(int color) {
                return null;
            }

            @Override
            public DrawableImage getDrawable(TileImage tile) {
                return null;
            }

            @Override
            public DrawableImage fromSVG(String svg, int sizeW, int sizeH) {
                return null;
            }
        };
    }

    @Provides
    @Singleton
    static LocalFileProvider localFileProvider() {
        // hasDownloads is false, folder lookups return null and space queries report 0 for any
        // folder, so code that sizes a download sees no room.
        return new LocalFileProvider() {
            @Override
            public boolean hasDownloads() {
                return false;
            }

            @Override
            public ArrayList<File> getTileStorageFolders() {
                return null;
            }

            @Override
            public ArrayList<File> getMediaStorageFolders() {
                return null;
            }

            @Override
            public File getTileCacheFolder() {
                return null;
            }

            @Override
            public long getFreeSpace(File folder) {
                return 0;
            }

            @Override
            public long getTotalSpace(File folder) {
                return 0;
            }
        };
    }

    @Provides
    @Singleton
    static LocalTileProvider localTileProvider() {
        // Holds no tiles and keeps no state. Counts, sizes and times are 0, lookups give null or
        // false, and the void methods change nothing. For example, putInCache("k", data) followed
        // by getFromCache("k") still returns null.
        return new LocalTileProvider() {
            @Override
            public int getTileCount() {
                return 0;
            }

            @Override
            public IJSONObject getCoverage() {
                return null;
            }

            @Override
            public long getCoverageTime() {
                return 0;
            }

            @Override
            public double[] getBounds() {
                // This method, get and getDownloadStorage return empty arrays, so callers can loop
                // over the result without a null check.
                return new double[0];
            }

            @Override
            public List<MapSource> getMapSources() {
                return null;
            }

            @Override
            public MapSource getMapSourceForGeoImage(String name) {
                return null;
            }

            @Override
            public boolean hasGeoImage(String name) {
                return false;
            }

            @Override
            public byte[] get(String layer, int zoom, int x, int y) {
                return new byte[0];
            }

            @Override
            public void clearCache() {

            }

            @Override
            public void queueDownloads(List<DownloadFileReference> downloads, String callbackURL) {

            }

            @Override
            public QueueStatus getDownloadQueue() {
                return null;
            }

            @Override
            public DownloadUpdate getLatestDownloadUpdate() {
                return null;
            }

            @Override
            public UsageQuota[] getDownloadStorage() {
                return new UsageQuota[0];
            }

            @Override
            public void putInCache(String key, byte[] bytes) {

            }

            @Override
            public Nullable<byte[]> getFromCache(String key) {
                return null;
            }

            @Override
            public void deleteTiles(List<String> tileIDs) {

            }

            @Override
            public long getFileSize() {
                return 0;
            }

            @Override
            public void reset() {

            }

            @Override
            public void cancelDownloads() {

            }

            @Override
            public void retryDownloads(String callbackURL) {

            }
        };
    }

    @Provides
    @Singleton
    static MetricReporting metricReporting() {
        // Every report is dropped. isCollectionEnabled stays false even after
        // setCollectionEnabled(true), because the setter stores nothing.
        return new MetricReporting() {
            @Override
            public void log(String message) {

            }

            @Override
            public void logException(Throwable error) {

            }

            @Override
            public void logEvent(String stage, IJSONObject metadata) {

            }

            @Override
            public void setUserId(String id) {

            }

            @Override
            public void setCollectionEnabled(boolean enabled) {

            }

            @Override
            public boolean isCollectionEnabled() {
                return false;
            }

            @Override
            public void sendDiagnosticData() {

            }
        };
    }

    @Provides
    @Singleton
    static NetworkInformation networkInformation() {
        // Only three base answers are fixed: no connection, not expensive and not forced offline.
        // The other answers are derived from these, so changing one base method moves the derived
        // answers with it.
        return new NetworkInformation() {

            @Override
            public boolean canMakeCheapRequest() {
                // isConnectionAvailable is false, so canMakeGeneralRequest is false. The && then
                // short-circuits, and the result is false without isConnectionExpensive being
                // consulted.
                return canMakeGeneralRequest() && !isConnectionExpensive();
            }

            @Override
            public boolean canMakeGeneralRequest() {
                return isConnectionAvailable();
            }

            @Override
            public boolean canMakeTileRequest() {
                // Depends only on the forced-offline flag, not on connectivity, so it returns true
                // even though isOffline also returns true here.
                return !isOfflineForced();
            }

            @Override
            public boolean isOffline() {
                return !isConnectionAvailable();
            }

            @Override
            public boolean isSatellite() {
                return false;
            }

            @Override
            public boolean isConnectionAvailable() {
                return false;
            }

            @Override
            public boolean isConnectionExpensive() {
                return false;
            }

            @Override
            public boolean isOfflineForced() {
                return false;
            }

            // Ignores its argument, so after setOfflineForced(true), isOfflineForced is still
            // false and canMakeTileRequest is still true.
            @Override
            public void setOfflineForced(boolean offlineForced) {

            }
        };
    }

    @Provides
    @Singleton
    static SqlDatabaseProvider sqlDatabaseProvider() {
        // Overrides only the two open methods, which return null for any location; all other
        // behaviour is inherited from MoeSqlDatabaseProvider.
        return new MoeSqlDatabaseProvider() {

            @Override
            public SqlDatabase openOrCreateDatabase(String location) {
                return null;
            }

            @Override
            public SqlDatabase openDatabaseReadOnly(String location) {
                return null;
            }

        };
    }

    @Provides
    @Singleton
    static DeviceSettings deviceSettings() {
        // Writes are dropped, and reads ignore both the key and the default. getInt("k", 7)
        // returns 0, and getString returns null rather than the default it is given.
        return new DeviceSettings() {
            @Override
            public void putInt(String key, int value) {

            }

            @Override
            public void putLong(String key, long value) {

            }

            @Override
            public void putString(String key, String value) {

            }

            @Override
            public int getInt(String key, int defaultValue) {
                return 0;
            }

            @Override
            public long getLong(String key, long defaultValue) {
                return 0;
            }

            @Override
            public String getString(String key, String defaultValue) {
                return null;
            }
        };
    }
}
