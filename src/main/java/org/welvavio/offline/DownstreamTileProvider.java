package org.welvavio.offline;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.Nullable;
import org.welvavio.base.mapping.ITileSource;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * The app's tiles: those stored on the device (downloaded MBTiles, then the rolling cache of
 * fetched tiles) first, else from the backend when the network allows tile requests. A layer's
 * relative template ("/tile/mapnik/{Z}/{X}/{Y}.png") and a URL starting with "{U}" name a file on
 * the backend (the upstream server setting); requests to it carry the signed-in account's
 * signature. A layer with a variant is stored under "alias_variant". A layer whose alias names a
 * tile source added with addTileSource (e.g. "geoimage") comes from that source, the variant
 * naming the image.
 */
@Singleton
public class DownstreamTileProvider extends TileProvider {
    private static final ILogger logger = LogFactory.getLogger(DownstreamTileProvider.class);
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private final LocalTileProvider localProvider;
    private final SQLiteDAO dao;
    private final ImageProvider imageProvider;
    private final CacheProvider cacheProvider;
    private final URLRequestProvider urlRequestProvider;
    private final IStatsd statsd;
    private final NetworkInformation networkInformation;
    private volatile boolean authRead;
    private volatile UserAccount account;

    @Inject
    public DownstreamTileProvider(LocalTileProvider localProvider, SQLiteDAO dao, ImageProvider imageProvider,
                                  CacheProvider cacheProvider, URLRequestProvider urlRequestProvider, IStatsd statsd,
                                  NetworkInformation networkInformation) {
        this.localProvider = localProvider;
        this.dao = dao;
        this.imageProvider = imageProvider;
        this.cacheProvider = cacheProvider;
        this.urlRequestProvider = urlRequestProvider;
        this.statsd = statsd;
        this.networkInformation = networkInformation;
    }

    public DownstreamTileProvider(ComponentMap map) {
        this(map.get(LocalTileProvider.class), (SQLiteDAO) map.get(ICommonDAO.class), map.get(ImageProvider.class),
                map.get(CacheProvider.class), map.get(URLRequestProvider.class), map.get(IStatsd.class),
                map.get(NetworkInformation.class));
    }

    /**
     * Takes up the account the device is signed in as (none after signing out) for the requests
     * made to the backend.
     */
    public void setAuth() {
        dao.open();
        try {
            account = dao.getOfflineAccount();
        } finally {
            dao.close();
        }
        authRead = true;
    }

    public LocalTileProvider getLocalProvider() {
        return localProvider;
    }

    @Override
    public TileImage getTile(MapSource source, String cfg, boolean dark, int z, int x, int y, float multiplier, boolean hidpi, Integer maxZoom) throws IOException {
        if (maxZoom != null && z > maxZoom) {
            int dz = z - maxZoom;
            TileImage ancestor = getTile(source, cfg, dark, maxZoom, x >> dz, y >> dz, multiplier, hidpi, null);
            return zoom(ancestor, dz, x - (x >> dz << dz), y - (y >> dz << dz));
        }
        ITileSource tileSource = getTileSource(source.getAlias());
        if (tileSource != null) {
            return tileSource.getTile(cfg, false, x, y, z, hidpi ? 2 : 1, false);
        }
        int scale = hidpi ? 2 : 1;
        String url = getExternalURL(source, cfg, z, x, y, scale, hidpi);
        TileImage tile = getLocallyStoredTile(source, cfg, z, x, y, scale, hidpi, url);
        if (tile == null && url != null && networkInformation.canMakeTileRequest()) {
            try {
                byte[] bytes = getRemoteImageBytes(url, 1, false, true);
                localProvider.putInCache(url, bytes);
                tile = imageProvider.getTile(bytes);
            } catch (IOException e) {
                logger.d("No tile " + url + ": " + e.getMessage());
            }
        }
        return tile != null && dark && source.isDarkModeEnabled() ? nightify(tile) : tile;
    }

    @Override
    public TileImage getLocallyStoredTile(MapSource source, String cfg, int z, int x, int y, int scale, boolean hidpi, String url) throws IOException {
        byte[] bytes = localProvider.get(cfg == null ? source.getAlias() : source.getAlias() + "_" + cfg, z, x, y);
        if (bytes == null && url != null) {
            Nullable<byte[]> cached = localProvider.getFromCache(url);
            if (cached != null) bytes = cached.get();
        }
        return bytes == null ? null : imageProvider.getTile(bytes);
    }

    /**
     * @param retries  how many more times to try after a failure
     * @param quiet    whether a failure goes unlogged
     * @throws IOException when tile requests are off or every attempt failed
     */
    @Override
    public byte[] getRemoteImageBytes(String url, int retries, boolean permanent, boolean quiet) throws IOException {
        String resolved = resolve(url);
        if (permanent) {
            Nullable<Serializable> cached = cacheProvider.get(resolved);
            if (cached != null && cached.get() instanceof byte[]) return (byte[]) cached.get();
        }
        if (!networkInformation.canMakeTileRequest()) {
            throw new IOException("Tile requests are off");
        }
        IOException failure = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                long started = System.currentTimeMillis();
                byte[] bytes = fetch(resolved);
                statsd.time("tiles.remote.time", System.currentTimeMillis() - started);
                if (permanent) cacheProvider.set("tile", resolved, bytes);
                return bytes;
            } catch (IOException e) {
                failure = e;
            }
        }
        statsd.increment("tiles.remote.error");
        if (!quiet) logger.w("Could not fetch " + url + ": " + failure.getMessage());
        throw failure;
    }

    /**
     * A backend URL in full, signed for the account when there is one; other URLs as they are.
     */
    private String resolve(String url) {
        String path;
        if (url.startsWith("{U}")) {
            path = url.substring(3);
        } else if (url.startsWith("/")) {
            path = url;
        } else {
            return url;
        }
        if (!authRead) setAuth();
        UserAccount signer = account;
        String query = signer == null ? "" : APIClient.signedParameters(signer, "GET", path.split("\\?")[0], null);
        return RuntimeProperties.getUpstreamServer() + path + (query.isEmpty() ? "" : (path.contains("?") ? "&" : "?") + query);
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = RequestUtil.open(url);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
