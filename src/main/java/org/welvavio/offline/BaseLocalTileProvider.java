/*
 * Indexes MBTiles files found in the tile storage folders and serves tiles, coverage and map
 * sources from them, while passing download queueing to a downloader client. reset replaces four
 * static maps and rescans every storage folder; each .mbtiles file is opened to record the alias
 * it serves and its lon/lat bounds, or, for cell files whose prefix is already known, bounds come
 * from the file name. get then converts the y index to TMS order and queries matching files
 * through subclass-supplied readers. The maps are static, so every instance shares one index,
 * replaced and filled under coverageLock.
 */
package org.welvavio.offline;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.geometry.CTBoundingBox;
import org.welvavio.base.geometry.MBTilesUtils;
import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.mapping.LayerManager;
import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.UsageQuota;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileReference;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.QueueStatus;

/**
 * An abstract class for handling all the details of downloading and serving map tiles and related objects.
 * Defines all operations on the cache. Does not implement reading MBTiles from the database
 * (the guts of the MBTileReader).
 */
public abstract class BaseLocalTileProvider implements LocalTileProvider {

    /**
     * Aliases whose presence makes getMapSources print a warning about the old elevation format.
     */
    protected static final Set<String> DEPRECATED_LAYERS = new HashSet<>(Arrays.asList("alos", "aspect", "dem", "dem2",
            "dem8", "elevation", "jointdem", "nlcdshade", "nps", "oldjointdem", "r1", "slope", "usfs", "v"));

    private static final Map<String, List<String>> LAYER_MAPPINGS;
    static {
        Map<String,List<String>> map = new HashMap<>();
        // Lets get fall back from the configured NAIP alias to naipimagery, then globalimagery,
        // when the first has no tile.
        map.put("naip_" + LayerProvider.getNAIPCfg("naipimagery"), Arrays.asList("naipimagery", "globalimagery"));
        LAYER_MAPPINGS = Collections.unmodifiableMap(map);
    }

    /**
     * Guards replacing the maps in reset, adding files in ingestFile and copying alias lists;
     * lookups such as get, getBounds and getMapSources read the maps without it.
     */
    private static final Object coverageLock = new Object();
    /**
     * Alias to absolute paths of the MBTiles files serving it; one alias may hold several quarter
     * degree cells.
     */
    private static Map<String,List<String>> aliasToFiles = new ConcurrentHashMap<String, List<String>>();
    /**
     * Absolute path to west, south, east, north in degrees, from bounds metadata or a cell file
     * name; files without an entry are always queried by getMBImage.
     */
    private static Map<String,double[]> filesToBounds = new ConcurrentHashMap<String, double[]>();
    /**
     * File name prefix to the alias read from a file with that prefix, so later cells with the
     * same prefix skip opening the database.
     */
    private static Map<String,String> prefixToAlias = new ConcurrentHashMap<String, String>();
    /**
     * Geoimage source name to absolute path; get checks this before any alias.
     */
    private static Map<String,String> geoImageFiles = new ConcurrentHashMap<String, String>();

    protected File rollingCache;
    protected ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    protected int rollingIdx = 0;
    protected int currentTileCount;
    protected int maxTileCount = Integer.MAX_VALUE;
    /**
     * Time in milliseconds of the last .mbtiles name passed to ingestFile, even one rejected as
     * empty or unreadable; 0 until then.
     */
    protected long coverageTime = 0;

    protected final DownloaderCore downloaderCore;
    protected final DownloaderClient downloader;
    protected final LocalFileProvider fileProvider;
    protected final ILogger logger;
    /**
     * Holds the subscription made in init that ingests finished downloads.
     */
    private Disposable downloaderSubscription;

    /**
     * @param downloaderCore the downloader core
     * @param downloader     the client used to queue, cancel and follow downloads
     * @param fileProvider   provides the tile storage folders and their space
     * @param logger         the logger
     */
    public BaseLocalTileProvider(DownloaderCore downloaderCore, DownloaderClient downloader,
                                 LocalFileProvider fileProvider, ILogger logger) {
        this.downloaderCore = downloaderCore;
        this.downloader = downloader;
        this.fileProvider = fileProvider;
        this.logger = logger;
    }

    @Override
    public void reset() {
        // Fresh maps are swapped in and filled while the lock is held, so ingestion of finished
        // downloads cannot interleave with the rescan.
        synchronized (coverageLock) {
            aliasToFiles = new ConcurrentHashMap<String, List<String>>();
            filesToBounds = new ConcurrentHashMap<String, double[]>();
            geoImageFiles = new ConcurrentHashMap<String, String>();
            prefixToAlias = new ConcurrentHashMap<String, String>();
            for (File f : fileProvider.getTileStorageFolders()) {
                logger.i("Scanning folder " + f);
                this.ingestFolder(f, 0);
            }
        }
    }

    @Override
    public boolean hasGeoImage(String name) {
        return geoImageFiles.containsKey(name);
    }

    @Override
    public long getCoverageTime() {
        return coverageTime;
    }

    /**
     * Get a single tile or geoimage (may be null), trying all possible sources in order
     *
     * @param alias A key, tile source name or geoImageShortName, to work with
     * @param z     The zoom level
     * @param x     The x-th tile at zoom level z
     * @param y     The y-th tile at zoom level z
     * @return a byte array of the tile, tile_data, stored in the mbtiles. The calling method can convert this to a
     * PNG or JPG if desired.
     */
    @Override
    public byte[] get(String alias, int z, int x, int y) {
        byte[] img;
        // Geoimages take precedence: when the alias names one, its result is returned even if
        // null, and no MBTiles alias or fallback is tried.
        if (BaseLocalTileProvider.geoImageFiles.containsKey(alias)) {
            return getGeoImage(alias, z, x, y);
        }
        if (BaseLocalTileProvider.aliasToFiles.containsKey(alias)) {
            img = getMBImage(alias, z, x, y);
            if (img != null) {
                return img;
            }
        }
        // Reached only when the alias has no files or none of them holds the tile.
        List<String> mapped = BaseLocalTileProvider.LAYER_MAPPINGS.get(alias);
        if (mapped != null) {
            for (String fallback : mapped) {
                if (BaseLocalTileProvider.aliasToFiles.containsKey(fallback)) {
                    img = getMBImage(fallback, z, x, y);
                    if (img != null) {
                        return img;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return a json object keyed by the names of the mbtiles files with their sizes, plus a subobject, "sources",
     * holding the map source properties of the geoimages
     */
    @Override
    public IJSONObject getCoverage() {
        IJSONObject coverage = RuntimeProperties.getJSONProvider().getJSONObject();
        IJSONObject geoimages = RuntimeProperties.getJSONProvider().getJSONObject();

        // sources is attached before it is filled, so geoimage entries added below appear in the
        // result.
        coverage.put("sources", geoimages);
        Map<String, List<String>> toScan;
        synchronized (coverageLock) {
            // Copied under the lock so the file checks below run without holding it.
            toScan = new HashMap<>(aliasToFiles);
        }
        for (String alias : toScan.keySet()) {
            List<String> files = toScan.get(alias);
            for (String file : files) {
                File tileFile = new File(file);
                if (tileFile.exists()) {
                    // Keys are file names without the extension, e.g. topo.mbtiles gives topo
                    // mapped to its size in bytes.
                    String key = tileFile.getName().replace(".mbtiles", "");
                    coverage.put(key, tileFile.length());
                    // Geoimage files are also described under sources, using the map source of
                    // their alias.
                    if (tileFile.getName().startsWith("geoimage")) {
                        geoimages.put(key, getMapSourceForGeoImage(alias).toJSONProperties());
                    }
                }
            }
        }
        return coverage;
    }

    @Override
    public UsageQuota[] getDownloadStorage() {
        List<UsageQuota> downloadStorage = new ArrayList<>();
        for (File f : fileProvider.getTileStorageFolders()) {
            long total = fileProvider.getTotalSpace(f);
            UsageQuota quota = new UsageQuota("Secondary", total, fileProvider.getFreeSpace(f));
            // The first storage folder is the default: it is labelled Primary and inserted at
            // index 0, while every other folder stays Secondary in list order.
            if (f.equals(getDefaultStoragePath())) {
                quota.setLabel("Primary");
                downloadStorage.add(0, quota);
            } else {
                downloadStorage.add(quota);
            }
        }
        return downloadStorage.toArray(new UsageQuota[0]);
    }

    @Override
    public DownloadUpdate getLatestDownloadUpdate() {
        // Blocks until the downloader's update stream emits, and returns that first item.
        return downloader.getUpdates().blockingFirst();
    }

    /**
     * @return those mapSources stored in mbtiles
     */
    @Override
    public List<MapSource> getMapSources() {
        List<MapSource> out = new ArrayList<MapSource>();
        // Set when any listed source has a deprecated alias, so the warning prints once per call
        // rather than once per source.
        boolean showDeprecated = false;
        for (String alias : aliasToFiles.keySet()) {
            MapSource ms = getSourceFromMBTiles(alias);
            if (ms != null) {
                if (DEPRECATED_LAYERS.contains(ms.getAlias()))
                    showDeprecated = true;
                out.add(ms);
            }
        }
        if (showDeprecated) {
            System.out.println("***\nWARNING: You have elevation data in an old format (separate slope, aspect and " +
                    "elevation files) that will not be supported in future releases.  Please download new elevation data.\n***");
        }
        return out;
    }

    @Override
    public long getFileSize() {
        return rollingCache.length();
    }

    @Override
    public int getTileCount(){
        return currentTileCount;
    }

    private File getDefaultStoragePath() {
        // get(0) throws when the provider lists no folders.
        return fileProvider.getTileStorageFolders().get(0);
    }

    @Override
    public double[] getBounds() {
        if (filesToBounds.isEmpty()) return null;
        // Starts from an inverted box so the first file sets every edge; e.g. {-120,45,-119,46}
        // and {-121,44,-120,45} merge to {-121,44,-119,46}.
        double[] bounds = new double[]{180, 90, -180, -90};
        for (String f : filesToBounds.keySet()) {
            double[] fbounds = filesToBounds.get(f);
            bounds = new double[]{Math.min(bounds[0], fbounds[0]), Math.min(bounds[1], fbounds[1]), Math.max(bounds[2], fbounds[2]), Math.max(bounds[3], fbounds[3])};
        }
        // A west edge still at 180 means no file narrowed it, which is reported as no bounds.
        return bounds[0] == 180 ? null : bounds;
    }

    @Override
    public void queueDownloads(List<DownloadFileReference> files, String fileType) {
        downloader.queueDownloads(files, fileType);
    }

    @Override
    public QueueStatus getDownloadQueue() {
        return downloader.getQueueDetails();
    }

    @Override
    public void cancelDownloads() {
        downloader.cancel();
    }

    @Override
    public void retryDownloads(String fileType) {
        downloader.retryDownloads(fileType);
    }
    
    /**
     * Removes mbtiles files
     *
     * @param files The names of mbtiles files to remove
     */
    @Override
    public void deleteTiles(List<String> files) {
        for (String file : files) {
            deleteFile(file);
        }
        // must reset after deleting files
        reset();
    }

    private void deleteFile(String fileName) {
        // Names holding a parent reference or a path separator are rejected so deletion stays
        // within the storage folders; the same name is deleted from every folder holding it.
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) throw new IllegalArgumentException("invalid fileName");
        for (File tileFolder : fileProvider.getTileStorageFolders()) {
            File f = new File(tileFolder, fileName);
            if (f.exists()) {
                logger.i("Deleting " + fileName);
                if (!f.delete()) {
                    // A failed delete is only logged; deleteTiles still rescans afterwards.
                    logger.w("Could not delete " + fileName);
                }
            }
        }
    }

    protected void init() {
        // Runs first so subclass cache state exists before any file is ingested.
        initializePersistentCache();

        // Ingest tile and geoimage files as soon as their downloads finish
        downloaderSubscription = downloader.getUpdates()
                .filter(downloadUpdate -> downloadUpdate.getType() == DownloadUpdate.UPDATE_TYPE_FILE_FINISHED)
                .filter(downloadUpdate -> Download.TYPE_OFFLINE_TILES.equals(downloadUpdate.getFileType()) || Download.TYPE_GEOIMAGE.equals(downloadUpdate.getFileType()))
                .subscribe(downloadUpdate -> ingestFile(new File(fileProvider.getTileStorageFolders().get(0), downloadUpdate.fileName)));

        // The full scan runs last, after the cache is ready and finished downloads are already
        // being followed.
        reset();
    }

    /**
     * Initializes the persistent cache before the tile files are scanned
     */
    protected abstract void initializePersistentCache();

    /**
     * Scans a folder and its direct subfolders only: subfolders found at level 0 are scanned at
     * level 1, and deeper directories go to ingestFile, which ignores anything not named .mbtiles.
     */
    protected void ingestFolder(File f, int level) {
        if (f.exists() && f.isDirectory()) {
            String[] children = f.list();
            // File.list returns null on an I/O error or when the path is not a directory, so the
            // folder is skipped with a warning.
            if (children == null) {
                logger.w("ingestFolder: " + f.getAbsolutePath() + " exists:" + f.exists() + " directory:" + f.isDirectory() + " returns null");
                return;
            }
            for (String child : children) {
                File file = new File(f, child);
                if (file.isDirectory() && level < 1) {
                    ingestFolder(file, 1);
                } else {
                    ingestFile(file);
                }
            }
        } else {
            logger.w("ingestFolder: " + f.getAbsolutePath() + " exists:" + f.exists() + " directory:" + f.isDirectory());
        }
    }

    private void ingestFile(File f) {
        // Names starting with ._ are skipped even when they end in .mbtiles.
        if (f.getName().startsWith("._")) return;
        if (f.getName().endsWith(".mbtiles")) {
            synchronized (coverageLock) {
                processMBTilesFile(f);
            }
            // Updated after every .mbtiles name, even when processMBTilesFile rejects the file.
            coverageTime = System.currentTimeMillis();
        }
    }

    private byte[] getGeoImage(String alias, int zoom, int x, int y) {

        if (BaseLocalTileProvider.geoImageFiles.containsKey(alias)) {
            // Google uses origin at top-left, tms uses origin at bottom-left
            int tms_y = (int) Math.pow(2, zoom) - y - 1;
            MBTileReader reader = getMBTileReader(BaseLocalTileProvider.geoImageFiles.get(alias));
            try {
                // A fresh reader is opened per call and closed in finally, even when the query
                // throws.
                byte[] img = reader.queryByteArray("SELECT tile_data from tiles where zoom_level=" + zoom + " and tile_column=" + x + " and tile_row=" + tms_y);
                if (img != null) {
                    return img;
                }
            } finally {
                if (null != reader) {
                    reader.close();
                }
            }
        }
        return null;
    }

    private byte[] getMBImage(String alias, int zoom, int x, int y) {
        // Google uses origin at top-left, tms uses origin at bottom-left
        int tms_y = (int) Math.pow(2, zoom) - y - 1;
        List<String> files;
        synchronized (coverageLock) {
            List<String> list = aliasToFiles.get(alias);
            if (list == null) {
                return null;
            }
            // Copied so the files can be queried without holding coverageLock.
            files = new ArrayList<String>(list);
        }
        for (String file : files) {
            double[] bounds = filesToBounds.get(file);
            if (bounds != null) {
                CTBoundingBox bbox = WebMercator.TileLLBounds(x, tms_y, zoom);
                // Skips a file whose bounds do not overlap the tile: the tile's east edge must
                // pass the file's west, its top the file's south, its west stay below the file's
                // east and its bottom below the file's north.
                if (!(bbox.getRight() > bounds[0] && bbox.getTop() > bounds[1] && bbox.getLeft() < bounds[2] && bbox.getBottom() < bounds[3])) {
                    continue;
                }
            }

            // Files are tried in ingestion order and the first non-null tile wins.
            MBTileReader reader = getMBTileReader(file);
            try {
                byte[] img = reader.queryByteArray("SELECT tile_data from tiles where zoom_level=" + zoom + " and tile_column=" + x + " and tile_row=" + tms_y);
                if (img != null) {
                    return img;
                }
            } finally {
                if (null != reader) reader.close();
            }
        }
        return null;
    }

    private void processMBTilesFile(File f) {
        // Empty and unreadable files are skipped before any name parsing, and neither is added to
        // any map.
        if (f.length() == 0) {
            logger.d("Ignoring empty file: " + f);
            return;
        }
        if (!f.isFile() || !f.canRead()) {
            logger.e("Cannot read file: " + f);
            return;
        }
        logger.d("Reading tiles file " + f.getAbsolutePath() + "...");
        String fn = f.getName().replaceFirst(".mbtiles", "");
        // geoimage-name registers a geoimage, and three to five hyphen tokens mark a cell file
        // whose first token is its prefix.
        String[] tok = fn.split("-");
        if ("geoimage".equals(tok[0])) {
            // A geoimage is still read below and also added under its group alias.
            BaseLocalTileProvider.geoImageFiles.put(LocalTileProvider.getGeoImageSourceName(tok[1]), f.getAbsolutePath());
        }
        // Files named like prefix-lon-lat cover a quarter degree cell and reuse the alias of their prefix
        String prefix = null;
        if (tok.length >= 3 && tok.length <= 5) {
            try {
                // prefix stays set even when no alias is known yet, so the database read below can
                // register it.
                prefix = tok[0];
                String alias = BaseLocalTileProvider.prefixToAlias.get(prefix);
                if (alias != null) {
                    double[] swLonLat = MBTilesUtils.parseSWLonLatFromFilename(fn);
                    double swLon = swLonLat[0];
                    double swLat = swLonLat[1];
                    // Each cell spans 15 minutes, e.g. a south-west corner of -120.5, 45.25 gives
                    // bounds -120.5, 45.25, -120.25, 45.5.
                    BaseLocalTileProvider.filesToBounds.put(f.getAbsolutePath(), new double[]{swLon, swLat, swLon + 15d / 60d, swLat + 15d / 60d});
                    BaseLocalTileProvider.aliasToFiles.get(alias).add(f.getAbsolutePath());
                    // Cells with a known prefix return here without opening the database.
                    return;
                }
            } catch (Exception e) {
                // A cell whose name cannot be parsed falls through and is read like any other
                // file.
                logger.w("Unable to parse cell bounds from " + f.getAbsolutePath() + "(" + e.getMessage() + ")");
            }
        }

        try {
            MBTileReader reader = getMBTileReader(f.getAbsolutePath());
            try {
                String group = reader.queryString("select value from metadata where name='group'");
                // Without group metadata the name is used, hyphenated unless its part before the
                // first underscore is a known layer, e.g. abc_def with no source abc becomes
                // abc-def.
                if (group == null) {
                    String name = reader.queryString("select value from metadata where name='name'");
                    if (name != null) {
                        if (name.contains("_")) {
                            MapSource mapSource = LayerManager.getSourceFromProperties(name.split("_")[0]);
                            if (mapSource == null) {
                                group = name.replaceAll("_", "-");
                            } else {
                                group = name;
                            }
                        } else {
                            group = name;
                        }
                    }
                    // udem is stored as udemaws, only when group metadata was missing.
                    if ("udem".equals(group)) {
                        group = "udemaws";
                    }
                }
                String bounds = reader.queryString("select value from metadata where name='bounds'");
                if (bounds != null) {
                    String[] boundsParts = bounds.split(",");
                    // Bounds metadata is read as west, south, east, north, matching the order used
                    // in filesToBounds.
                    BaseLocalTileProvider.filesToBounds.put(f.getAbsolutePath(), new double[]{Double.parseDouble(boundsParts[0]), Double.parseDouble(boundsParts[1]), Double.parseDouble(boundsParts[2]), Double.parseDouble(boundsParts[3])});
                }

                // Registers the prefix so later cells with it are indexed from their names alone;
                // the naip prefix is never registered, so its cells are always opened.
                if (group != null && !"naip".equals(prefix) && prefix != null) {
                    BaseLocalTileProvider.prefixToAlias.put(prefix, group);
                }
                if (StringUtils.isEmpty(group)) {
                    // Last resort alias from the file name, e.g. my_layer.mbtiles becomes
                    // my-layer.
                    group = f.getName().replaceFirst(".mbtiles", "").replaceAll("_", "-");
                }
                if (!BaseLocalTileProvider.aliasToFiles.containsKey(group)) {
                    BaseLocalTileProvider.aliasToFiles.put(group, new ArrayList<String>());
                }
                BaseLocalTileProvider.aliasToFiles.get(group).add(f.getAbsolutePath());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // A failure here leaves only the entries already added, such as a geoimage path or
            // bounds.
            logger.w("Unable to read SQLite file " + f.getAbsolutePath() + "(" + e.getMessage() + ")");
        }
    }

    /**
     * Creates a map source from mbtiles. This method should not be used for retrieving geoimages.
     *
     * @param alias to get details from
     * @return an instance of MapSource describing the mbtiles file.
     */
    private MapSource getSourceFromMBTiles(String alias) {
        // e.g. alias topo_hd looks up topo; a known source is returned with only its alias
        // changed.
        String baseAlias = (alias.indexOf("_") > 0) ? alias.substring(0, alias.indexOf("_")) : alias;
        MapSource layer = LayerManager.getSourceFromProperties(baseAlias);
        if (layer != null) {
            layer.setAlias(alias);
            return layer;
        }

        List<String> files = aliasToFiles.get(alias);

        MapSource out = new MapSource();

        // Sentinels so the first file's zoom and resolution win the min comparisons in
        // getMapSourceForFile.
        out.setMinZoom(Integer.MAX_VALUE);
        out.setMaxResolution(Integer.MAX_VALUE);

        for (String file : files) {
            out = getMapSourceForFile(file, out);
        }

        // Still at the sentinel means no file had tiles, so zoom and resolution fall back to 0
        // before clamping.
        if (out.getMinZoom() == Integer.MAX_VALUE) {
            out.setMinZoom(0);
            out.setMaxResolution(0);
        }

        // Minimum zoom is never below 1, e.g. files starting at zoom 0 and 3 give 1.
        out.setMinZoom(Math.max(1, out.getMinZoom()));
        out.setTemplate("/tile/" + alias + "/{Z}/{X}/{Y}.png");
        out.setAlias(alias);
        if (out.getName() == null || out.getName().length() == 0) {
            out.setName(out.getAlias());
        }
        out.setOpacity(100);
        out.setType(MapSource.Type.TILE);
        return out;
    }

    @Override
    public MapSource getMapSourceForGeoImage(String alias) {
        MapSource out = new MapSource();
        String fname = geoImageFiles.get(alias);
        if (null == fname) {
            return null;
        }

        return getMapSourceForFile(fname, out);
    }

    private MapSource getMapSourceForFile(String fileName, MapSource map) {
        try {
            MBTileReader reader = getMBTileReader(fileName);
            try {
                for (String[] kv : reader.getMetadata()) {
                    if ("type".equals(kv[0])) {
                        map.setAlphaOverlay("overlay".equals(kv[1]));
                    }
                    if ("description".equals(kv[0])) {
                        map.setDescription(kv[1]);
                    }
                    if ("name".equals(kv[0])) {
                        map.setName(kv[1]);
                    }
                }
                Integer maxTileRow = reader.queryInt("select max(tile_row) from tiles");
                // With no tiles the row defaults to 0, which also skips the bbox below.
                if (maxTileRow == null) maxTileRow = 0;
                Integer minZoom = reader.queryInt("select min(zoom_level) from tiles");
                if (minZoom != null) {
                    Integer maxZoom = reader.queryInt("select max(zoom_level) from tiles");
                    // Tiles beyond 54 degrees latitude allow one extra zoom level of resolution
                    float tileTop = (float) WebMercator.TileLLBounds(0, maxTileRow, maxZoom).getTop();
                    // e.g. a top edge at 60 degrees adds one zoom, so resolution is taken at
                    // maxZoom + 1; across files the smaller resolution is kept.
                    int addZoom = (tileTop > 54 || tileTop < -54) ? 1 : 0;
                    map.setMinZoom(Math.min(map.getMinZoom(), minZoom));
                    float minZoomResolution = (float) Math.min(map.getMaxResolution(), WebMercator.Resolution(maxZoom + addZoom));
                    map.setMaxResolution(minZoomResolution);
                    // Rows are TMS, so the south-west tile uses the minimum row and column at the
                    // max zoom and the north-east tile the overall maxima.
                    if (maxTileRow != 0) {
                        Integer maxTileCol = reader.queryInt("select max(tile_column) from tiles");
                        if (maxTileCol != null) {
                            Integer minTileRow = reader.queryInt("select min(tile_row) from tiles where zoom_level=" + maxZoom);
                            Integer minTileCol = reader.queryInt("select min(tile_column) from tiles where zoom_level=" + maxZoom);
                            CTBoundingBox swbbox = WebMercator.TileLLBounds(minTileCol, minTileRow, maxZoom);
                            CTBoundingBox nebbox = WebMercator.TileLLBounds(maxTileCol, maxTileRow, maxZoom);
                            map.setBbox(new double[]{swbbox.getLeft(), swbbox.getBottom(), nebbox.getRight(), nebbox.getTop()});
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Errors are logged and the partly filled source is still returned.
            logger.e("Failed to get MapSource from " + fileName, e);
        }
        return map;
    }

    /**
     * Subclasses supply a reader per file path; every caller here closes the reader after its
     * queries.
     */
    protected abstract MBTileReader getMBTileReader(String name);

    /**
     * Query interface over one MBTiles file; getMetadata yields name and value pairs as two
     * element arrays.
     */
    public abstract class MBTileReader {
        protected MBTileReader() {}

        protected abstract byte[] queryByteArray(String query);

        protected abstract String[][] getMetadata();

        protected abstract String queryString(String query);

        protected abstract Integer queryInt(String query);

        protected abstract void close();
    }
}
