// Stand-in for androidx.core.content.FileProvider: a ContentProvider serving app files as
// content://<authority>/<root name>/<path> Uris. The roots come from the provider's
// "android.support.FILE_PROVIDER_PATHS" meta-data XML when the manifest declares the provider
// for that authority (files-path, cache-path, external-path, external-files-path,
// external-cache-path, external-media-path, root-path; a file outside them is refused with
// IllegalArgumentException); without such a declaration the app's standard directories serve
// as roots (files, cache, external_files, external_cache, external).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final Map<String, Map<String, File>> rootsByAuthority = new HashMap<>();

    private String authority;

    public FileProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.exported) throw new SecurityException("Provider must not be exported");
        if (!info.grantUriPermissions) throw new SecurityException("Provider must grant uri permissions");
        authority = info.authority.split(";")[0];
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (isUnder(path, rootPath) && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String rootPath = best.getValue().getPath();
        String relative = rootPath.endsWith("/") ? path.substring(rootPath.length()) : path.substring(Math.min(path.length(), rootPath.length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/")).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Map<String, Object> values = new LinkedHashMap<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) values.put(column, file.getName());
            else if (OpenableColumns.SIZE.equals(column)) values.put(column, file.length());
        }
        MatrixCursor cursor = new MatrixCursor(values.keySet().toArray(new String[0]), 1);
        cursor.addRow(values.values().toArray());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileFor(uri);
        int dot = file.getName().lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(dot + 1).toLowerCase());
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileFor(uri).delete() ? 1 : 0;
    }

    private File fileFor(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File root = roots(getContext(), authority != null ? authority : uri.getAuthority()).get(segments.get(0));
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        String relative = TextUtils.join("/", segments.subList(1, segments.size()));
        File file = new File(root, relative);
        String path = canonical(file);
        if (!isUnder(path, root.getPath())) throw new SecurityException("Resolved path jumped beyond configured root");
        return new File(path);
    }

    private static synchronized Map<String, File> roots(Context context, String authority) {
        // Kept per app data folder too: a host may run the app again in another folder.
        String key = authority + '\n' + context.getApplicationInfo().dataDir;
        Map<String, File> roots = rootsByAuthority.get(key);
        if (roots == null) {
            roots = declaredRoots(context, authority);
            // When the provider declares no paths meta-data, the library throws
            // IllegalArgumentException. This stub instead falls back to its default roots, so Uris
            // resolve where the real provider would fail.
            if (roots == null) roots = defaultRoots(context);
            rootsByAuthority.put(key, roots);
        }
        return roots;
    }

    private static Map<String, File> declaredRoots(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null || info.metaData == null || !info.metaData.containsKey(META_DATA_FILE_PROVIDER_PATHS)) return null;
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)) {
            if (in == null) return null;
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) continue;
                String name = in.getAttributeValue(null, "name");
                String path = in.getAttributeValue(null, "path");
                File base = baseFor(context, in.getName());
                // An element with a missing or empty name is silently skipped here, whereas the
                // library rejects an empty name with IllegalArgumentException.
                if (base != null && name != null && !name.isEmpty()) {
                    roots.put(name, new File(canonical(path == null ? base : new File(base, path))));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }
        return roots;
    }

    private static File baseFor(Context context, String tag) {
        switch (tag) {
            case "root-path": return new File("/");
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            case "external-files-path": return first(context.getExternalFilesDirs(null));
            case "external-cache-path": return first(context.getExternalCacheDirs());
            case "external-media-path": return first(context.getExternalMediaDirs());
            default: return null;
        }
    }

    private static Map<String, File> defaultRoots(Context context) {
        Map<String, File> roots = new LinkedHashMap<>();
        putRoot(roots, "files", context.getFilesDir());
        putRoot(roots, "cache", context.getCacheDir());
        putRoot(roots, "external_files", first(context.getExternalFilesDirs(null)));
        putRoot(roots, "external_cache", first(context.getExternalCacheDirs()));
        putRoot(roots, "external", Environment.getExternalStorageDirectory());
        return roots;
    }

    private static void putRoot(Map<String, File> roots, String name, File dir) {
        if (dir != null) roots.put(name, new File(canonical(dir)));
    }

    private static File first(File[] dirs) {
        return dirs != null && dirs.length > 0 ? dirs[0] : null;
    }

    private static boolean isUnder(String path, String rootPath) {
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }
}
