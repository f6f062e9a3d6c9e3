/*
 * Presenter for a code scanner. It adds the QR_SCAN_RESULT action, a holder for a scanned link
 * split into server and path segments, and a test for group-join links. handleUrl ends the screen
 * and passes the link back as a quoted string.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;

public class QRScannerPresenter extends BasePresenter<QRScannerPresenter.View> {

    protected QRScannerPresenter(MobileApp app, View view, Scheduler main, ILogger log) {
        super(app, view, main, log);
    }

    public static QRScannerPresenter create(MobileApp app, View view, Scheduler main, ILogFactory logs) {
        return new QRScannerPresenter(app, view, main,logs.getLogger("QRScannerP"));
    }

    /**
     * Adds the scan-result action to the base set.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String QR_SCAN_RESULT = "qr/result";
    }

    public interface View extends BaseView {}

    /** A scanned link, split into its server and path segments. */
    public static class URLInfo {
        private final String server;
        private final String[] segments;

        public URLInfo(String server, String[] segments) {
            this.server = server;
            this.segments = segments;
        }

        public String getServer() {
            return server;
        }

        public String[] getSegments() {
            return segments;
        }
    }

    /** A link of the form /group/&lt;id&gt;/signup/&lt;code&gt;. */
    public static boolean isGroupJoin(URLInfo url) {
        // Matches only exactly four segments, so ["group","42","signup","x7"] matches, while null
        // segments or a fifth segment do not.
        String[] segments = url.getSegments();
        return segments != null && segments.length == 4 && "group".equals(segments[0]) && "signup".equals(segments[2]);
    }

    /** A scanned link goes back to the screen that opened the scanner. */
    protected void handleUrl(URLInfo url) {
        // The data is the link wrapped in quotes as a JSON string. Server "host" with segments
        // ["group","42"] gives "\"host/group/42\"", which unpackJsonString turns back into
        // host/group/42.
        view.finish(Actions.QR_SCAN_RESULT, "\"" + url.getServer() + "/" + String.join("/", url.getSegments()) + "\"");
    }
}
