package org.welvavio.offline;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;
import org.welvavio.base.Nullable;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.LocalFileProvider;

/**
 * The tiles kept on a JVM: MBTiles files read with sqlite-jdbc, and the rolling cache of fetched
 * tiles in tilecache.sqlite in the tile cache folder, keeping the most recent maxTileCount tiles.
 */
public class JDBCLocalTileProvider extends BaseLocalTileProvider {
    private Connection cache;

    public JDBCLocalTileProvider(DownloaderCore downloaderCore, DownloaderClient downloader,
                                 LocalFileProvider fileProvider, ILogFactory logFactory) {
        super(downloaderCore, downloader, fileProvider, logFactory.getLogger(JDBCLocalTileProvider.class));
        init();
    }

    @Override
    protected synchronized void initializePersistentCache() {
        try {
            File folder = fileProvider.getTileCacheFolder();
            folder.mkdirs();
            rollingCache = new File(folder, "tilecache.sqlite");
            cache = DriverManager.getConnection("jdbc:sqlite:" + rollingCache.getAbsolutePath());
            try (Statement statement = cache.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS tiles (key TEXT PRIMARY KEY, idx INTEGER NOT NULL, data BLOB)");
                try (ResultSet rs = statement.executeQuery("SELECT COUNT(*), COALESCE(MAX(idx), 0) FROM tiles")) {
                    currentTileCount = rs.getInt(1);
                    rollingIdx = rs.getInt(2);
                }
            }
        } catch (SQLException e) {
            logger.e("Cannot open the tile cache", e);
        }
    }

    @Override
    public synchronized void putInCache(String key, byte[] bytes) {
        if (cache == null) return;
        try {
            try (PreparedStatement put = cache.prepareStatement("INSERT OR REPLACE INTO tiles (key, idx, data) VALUES (?, ?, ?)")) {
                put.setString(1, key);
                put.setInt(2, ++rollingIdx);
                put.setBytes(3, bytes);
                put.executeUpdate();
            }
            trim();
        } catch (SQLException e) {
            logger.w("Cannot cache " + key, e);
        }
    }

    @Override
    public synchronized Nullable<byte[]> getFromCache(String key) {
        if (cache == null) return null;
        try (PreparedStatement get = cache.prepareStatement("SELECT data FROM tiles WHERE key = ?")) {
            get.setString(1, key);
            try (ResultSet rs = get.executeQuery()) {
                return rs.next() ? Nullable.create(rs.getBytes(1)) : null;
            }
        } catch (SQLException e) {
            logger.w("Cannot read " + key + " from the cache", e);
            return null;
        }
    }

    @Override
    public synchronized void clearCache() {
        if (cache == null) return;
        try (Statement statement = cache.createStatement()) {
            statement.execute("DELETE FROM tiles");
            statement.execute("VACUUM");
            currentTileCount = 0;
        } catch (SQLException e) {
            logger.w("Cannot clear the tile cache", e);
        }
    }

    @Override
    public int getMaxTileCount() {
        return maxTileCount;
    }

    @Override
    public synchronized void setMaxTileCount(int maxTileCount) {
        this.maxTileCount = maxTileCount;
        try {
            trim();
        } catch (SQLException e) {
            logger.w("Cannot trim the tile cache", e);
        }
    }

    /** Drops the oldest tiles beyond maxTileCount. */
    private void trim() throws SQLException {
        if (cache == null) return;
        try (PreparedStatement trim = cache.prepareStatement("DELETE FROM tiles WHERE idx NOT IN (SELECT idx FROM tiles ORDER BY idx DESC LIMIT ?)")) {
            trim.setInt(1, maxTileCount);
            trim.executeUpdate();
        }
        try (Statement statement = cache.createStatement(); ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM tiles")) {
            currentTileCount = rs.getInt(1);
        }
    }

    @Override
    protected MBTileReader getMBTileReader(String name) {
        return new JDBCReader(name);
    }

    /**
     * Reads one MBTiles file, opened read-only; a file that can't be read answers no values.
     */
    private class JDBCReader extends MBTileReader {
        private Connection connection;

        JDBCReader(String name) {
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly(true);
            try {
                connection = DriverManager.getConnection("jdbc:sqlite:" + name, config.toProperties());
            } catch (SQLException e) {
                logger.w("Cannot open " + name + ": " + e.getMessage());
            }
        }

        @Override
        protected byte[] queryByteArray(String query) {
            Object value = queryValue(query);
            return value instanceof byte[] ? (byte[]) value : null;
        }

        @Override
        protected String[][] getMetadata() {
            List<String[]> rows = new ArrayList<String[]>();
            if (connection != null) {
                try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT name, value FROM metadata")) {
                    while (rs.next()) rows.add(new String[]{rs.getString(1), rs.getString(2)});
                } catch (SQLException e) {
                    logger.w("Cannot read metadata: " + e.getMessage());
                }
            }
            return rows.toArray(new String[0][]);
        }

        @Override
        protected String queryString(String query) {
            Object value = queryValue(query);
            return value == null ? null : value.toString();
        }

        @Override
        protected Integer queryInt(String query) {
            Object value = queryValue(query);
            return value instanceof Number ? ((Number) value).intValue() : null;
        }

        @Override
        protected void close() {
            if (connection == null) return;
            try {
                connection.close();
            } catch (SQLException e) {
                logger.w("Cannot close an MBTiles file: " + e.getMessage());
            }
        }

        /** The first column of the first row, or null. */
        private Object queryValue(String query) {
            if (connection == null) return null;
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                return rs.next() ? rs.getObject(1) : null;
            } catch (SQLException e) {
                logger.w("Query failed (" + query + "): " + e.getMessage());
                return null;
            }
        }
    }
}
