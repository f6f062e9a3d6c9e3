package org.welvavio.mobile.support;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.service.AppService;

/**
 * Turns links the app is handed (files, geo: URIs, short links, app links to other servers) into
 * calls on the map page.
 */
public class LinkSupport {
    private final AppService appService;
    private final ActivitySupport support;
    private final Consumer<String> javascript;

    public LinkSupport(AppService appService, ActivitySupport support, Consumer<String> javascript) {
        this.appService = appService;
        this.support = support;
        this.javascript = javascript;
    }

    /** Reads a shared or opened file in the background and offers it to the page's import dialog. */
    public void handleContentLink(Uri uri, ContentResolver resolver) {
        support.onBackgroundThread(() -> {
            try (InputStream in = resolver.openInputStream(uri)) {
                return Base64.encode(IOUtils.toByteArray(in));
            }
        }, encoded -> javascript.accept("showImportDialog(\"" + encoded + "\")"),
                e -> support.showAlert("Unable to read file: " + uri.getPath()));
    }

    /** Centers the map on a geo: URI; an unreadable URI is reported, unsupported options only logged. */
    public void handleGeoLink(String geoUri, int minScreenPx) {
        try {
            IJSONObject geo = appService.parseGeo(geoUri, minScreenPx);
            if (geo.getBoolean("parseError", false)) {
                support.metrics().log("Unsupported geo URI options: " + geoUri);
                geo.remove("parseError");
            }
            javascript.accept("handleGeoLink(" + geo + ")");
        } catch (Exception e) {
            support.metrics().log("Unable to parse geo URI: " + geoUri);
            support.showAlert("Unable to parse URI:\n" + geoUri);
        }
    }

    /**
     * The code to use for a link to server, or null after telling the user: only links to the
     * server the app is signed in to can be followed.
     */
    public String ensureOpenAppLinkServer(String server, String code, String actionDescription) {
        String upstreamServer = RuntimeProperties.getUpstreamServer();
        if (upstreamServer != null && upstreamServer.endsWith(server)) {
            return code;
        }
        support.showAlert("You’re currently logged into " + upstreamServer + ". In order to "
                + actionDescription + " you need to sign out, and sign in to " + server + ".");
        return null;
    }

    /**
     * Resolves /l/&lt;code&gt; through the backend and hands the target to onTarget; a link with
     * more segments or a fragment, or one that does not resolve, is reported.
     */
    public void handleShortLink(String scheme, String server, List<String> segments, String fragment, Consumer<URI> onTarget) {
        String link = formatAppLink(scheme, server, segments);
        if (segments.size() != 2 || (fragment != null && fragment.length() > 0)) {
            support.showAlert("Unsupported shortlink: " + link);
            return;
        }
        if (ensureOpenAppLinkServer(server, segments.get(1), "open this link") == null) return;
        support.onBackgroundThread(() -> new URI(appService.processShortLink(segments.get(1)).getString("target", "")),
                target -> {
                    if (target.getPath() == null || target.getPath().isEmpty()) {
                        support.showAlert("Unsupported shortlink: " + link);
                    } else {
                        onTarget.accept(target);
                    }
                },
                e -> support.showAlert("Unsupported shortlink: " + link));
    }

    public String formatAppLink(String scheme, String server, List<String> segments) {
        return scheme + "://" + server + "/" + StringUtils.join(segments, "/");
    }
}
