package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;

public class QRScannerPresenter extends BasePresenter<QRScannerPresenter.View> {

    /**
     * Protected rather than private, unlike the other presenters, so it can be subclassed.
     */
    protected QRScannerPresenter(MobileApp app, View view, Scheduler main, ILogger log) {
        super(app, view, main, log);
    }

    public static QRScannerPresenter create(MobileApp app, View view, Scheduler main, ILogFactory logs) {
        return new QRScannerPresenter(app, view, main,logs.getLogger("QRScannerP"));
    }

    /**
     * Extends the base actions, so the base constants and QR_SCAN_RESULT are both reachable from
     * QRScannerPresenter.Actions.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String QR_SCAN_RESULT = "qr/result";
    }

    public interface View extends BaseView {}
}
