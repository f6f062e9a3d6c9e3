/*
 * Presenter for a map-tile viewer that downloads and deletes tiles. It takes the downloader,
 * network information and settings from app.injector. dispatchAction handles download, delete,
 * cancel, info and start actions. On start it reads a stored app message with "hash" and "state",
 * registers the state under a random key, shows a waiting dialog, and asks the view to load the
 * grid. WEB_FINISHED closes that dialog. Web requests go through WebViewPresenter.handleUrl using
 * a session owned by this presenter.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.NetworkInformation;

public class TileViewerPresenter extends BasePresenter<TileViewerPresenter.View> implements WebViewPresenter {


    private DownloaderClient downloader;
    private NetworkInformation network;
    private MobileSettingsProvider settings;

    /**
     * Shared by START, which shows the dialog, and WEB_FINISHED, which dismisses it. The two must
     * use the same tag.
     */
    public static final String WAITING_TAG = "waiting:tiles";

    /**
     * One session per presenter, passed to every handleUrl call so that its requests share it.
     */
    private final MobileWebSession webSession = new MobileWebSession();

    private TileViewerPresenter(MobileApp app, View view, Scheduler main, ILogger logger) {
        super(app, view, main, logger);
        this.downloader = app.injector.downloader();
        this.network = app.injector.networkInformationProvider();
        this.settings = app.injector.mobileSettingsProvider();
    }

    public static class Actions extends BasePresenter.Actions {
        public static final String ENABLE_CELLULAR = "tile_downloads:enable_cell";
        public static final String CANCEL_DOWNLOAD = "tile_downloads:cancel";
        public static final String START_DOWNLOAD = "tile_downloads:start";
        public static final String MORE_INFO = "tiles:more_info";
        public static final String START_DELETE = "tile_delete:start";
    }

    public interface View extends BaseView {
        void showInfoDialog();
        void loadGridForAccount(String accountHash, String requestId);
        void startDownload();
        void startDelete();
    }


    @Override
    public void dispatchAction(String action, String data, int requestCode) {
        // action must be non-null here, because a switch on a null String throws
        // NullPointerException before super's null check is reached.
        log.i("dispatching " + action);
        switch(action) {
            case Actions.START_DOWNLOAD:
                // Only cellular together with the "wifi" setting triggers the prompt. The confirm
                // dialog carries ENABLE_CELLULAR as its action, and every other case starts the
                // download at once.
                if (network.isCellular() && settings.getOffline().getAllowedNetworks().equals("wifi")) {
                    view.showConfirm("Your current settings prevent downloading unless connected to Wi-Fi. Do you want to enable cellular downloads in order to continue?", Actions.ENABLE_CELLULAR, "{}");
                } else {
                    view.startDownload();
                }
                return;
            case Actions.ENABLE_CELLULAR:
                // The setting is changed to "any" before the download starts, so later downloads
                // skip the prompt.
                settings.getOffline().setAllowedNetworks("any");
                view.startDownload();
                return;
            case Actions.START_DELETE:
                view.startDelete();
                return;
            case Actions.CANCEL_DOWNLOAD:
                downloader.cancel();
                return;
            case Actions.MORE_INFO:
                view.showInfoDialog();
                return;
            case Actions.START:
                // The message is JSON such as {"hash":"h1","state":"{...}"}. state is itself a
                // JSON string and is parsed a second time below.
                final String hashAndState = app.getAppMessage("TileViewerPresenter:viewInfo");
                if (StringUtils.isNotEmpty(hashAndState)) {
                    IJSONObject info = RuntimeProperties.getJSONProvider().getJSONObject(hashAndState);
                    // The arguments give FINISH as the cancel action, backIsCancel true and
                    // dismissible false.
                    showWaiting(WAITING_TAG, "loading ...", Actions.FINISH, true, false);
                    // The random key pairs the pending downloader state with this grid load.
                    String key = UUID.randomUUID().toString();
                    app.injector.clientRequestHandler().setPendingDownloaderStateForMobile(key, RuntimeProperties.getJSONProvider().getJSONObject(info.getString("state")));
                    view.loadGridForAccount(info.getString("hash"), key);
                } else {
                    // With no stored message, the grid loads with an empty hash and key, and no
                    // waiting dialog is shown.
                    view.loadGridForAccount("", "");
                }
                return;
            case Actions.WEB_FINISHED:
                dismissWaiting(WAITING_TAG);
                return;
            default:
                // Everything else, including FINISH and ALERT, falls back to the base handling.
                super.dispatchAction(action, data, requestCode);
        }
    }


    @Override
    public CTResponse handleUrl(IJSONObject json) {
        // Uses the injector's dao and request dispatcher together with this presenter's session.
        return WebViewPresenter.handleUrl(json, webSession, app.injector.dao(), app.injector.requestDispatcher(), log);
    }

    public void webDispatch(String url, String jsonString) {

    }

    public static TileViewerPresenter create(MobileApp app, View view, Scheduler main, ILogFactory logs) {
        // The logger tag is "TileViewerP".
        return new TileViewerPresenter(app, view, main, logs.getLogger("TileViewerP"));
    }
}
