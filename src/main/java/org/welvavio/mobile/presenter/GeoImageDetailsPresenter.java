/*
 * Drives the detail screen for one geo image: "start" stores the JSON payload, and every later
 * action reads the image ID, type, title and size from that stored object, so "start" must run
 * first. "resume" subscribes to download updates and repaints, while "suspend" and "finish" drop
 * that subscription. Download, delete and open run as chains of dispatches, because each confirm
 * dialog names the next action to send back into dispatchAction. Background work goes through
 * onBackgroundThread, and each result ends in updateUI, which rebuilds the text, progress flag and
 * menu from the service's local status.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.model.DownloadUpdate;

public class GeoImageDetailsPresenter extends BasePresenter<GeoImageDetailsPresenter.View> {
    /**
     * Menu flags are distinct powers of two, so updateUI can OR several together and the view can
     * test each one with a bitwise AND.
     */
    public static int ACTIONS_DOWNLOAD = 1;
    public static int ACTIONS_DELETE = 2;
    public static int ACTIONS_SYNC = 4;
    public static int ACTIONS_OPEN = 8;

    public static class Actions extends BasePresenter.Actions {
        public static final String SYNC = "geo-image/sync";
        public static final String DOWNLOAD = "geo-image/download";
        public static final String DELETE = "geo-image/delete";
        public static final String DELETE_ARE_YOU_SURE = "geo-image/delete/are-you-sure";
        public static final String DELETE_CONFIRM = "geo-image/delete/confirm";
        public static final String RELOAD_DETAIL = "geo-image/reload-detail";
        public static final String GEO_IMAGE_OPEN = "geo-image/open";
        public static final String ENABLE_CELLULAR = "geo-image/enable-cellular";
    }

    public interface View extends BaseView {
        void setGeoImageText(String title, String geoImageSize, String localStatus);
        void indicateSyncProgress(boolean inProgress);
        void updateMenuActions(int updatedMenuActions);
    }

    private final GeoImageService geoImageService;
    /**
     * Set by "start" and used only to decide whether deleting needs one confirmation or two.
     */
    private GeoImageService.FrontendGeoImageType type;
    /**
     * Non-null exactly while subscribed; subscribeToDownloadUpdates returns early when it is set,
     * so repeated "resume" calls never stack subscriptions.
     */
    private Disposable downloadingSubscription;

    private String backendGeoImageId;
    /**
     * The whole parsed start payload, kept so updateUI can reread title and size and
     * GEO_IMAGE_OPEN can return it unchanged.
     */
    private IJSONObject openPayload;

    private GeoImageDetailsPresenter(MobileApp app, GeoImageDetailsPresenter.View view, Scheduler mainThread, ILogger logger) {
        super(app, view, mainThread, logger);
        geoImageService = app.getComponents().get(GeoImageService.class);
    }

    @Override
    public void dispatchAction(String action, String payload, int requestCode) {

        switch(action) {
            case "start":
                //initialize and set views and details based on the passed-in payload
                parsePresenterPayload(payload);
                break;
            case "resume":
                subscribeToDownloadUpdates();
                updateUI();
                break;
            case Actions.GEO_IMAGE_OPEN:
                view.finish(Actions.GEO_IMAGE_OPEN, openPayload.toString());
                break;
            case Actions.DOWNLOAD:
                boolean networkCellular = app.getComponents().get(NetworkInformation.class).isCellular();
                // True only on a cellular connection whose allowed-networks setting is exactly
                // "wifi"; any other setting value lets the download go ahead.
                boolean networkRestricted = networkCellular && app.getComponents().get(MobileSettingsProvider.class).getOffline().getAllowedNetworks().equals("wifi");

                if (networkCellular && networkRestricted) {
                    // The payload is just "{}" because ENABLE_CELLULAR downloads the stored
                    // backendGeoImageId rather than anything in the payload.
                    view.showConfirm("Your current settings prevent downloading unless connected to Wi-Fi. Do you want to enable cellular downloads in order to continue?", Actions.ENABLE_CELLULAR, "{}");
                } else {
                    //do the downloading
                    startDownload();
                }
                break;
            case Actions.ENABLE_CELLULAR:
                //update settings, start download
                app.getComponents().get(MobileSettingsProvider.class).getOffline().setAllowedNetworks("any");
                startDownload();
                break;
            case Actions.DELETE:
                String deleteMessage = "Remove offline data for geoimage?";
                //orphaned offline data gets an extra confirmation step before deletion
                String deleteActionNext = (this.type != GeoImageService.FrontendGeoImageType.ORPHANED) ? Actions.DELETE_CONFIRM : Actions.DELETE_ARE_YOU_SURE;
                view.showConfirm(deleteMessage, deleteActionNext, "resume", "");
                break;
            case Actions.DELETE_ARE_YOU_SURE:
                //launch a dialog, on cancel, resume; on confirm, send the DELETE_CONFIRM action
                deleteMessage = "Are you sure? This data may not be recoverable after deletion!";
                view.showConfirm(deleteMessage, Actions.DELETE_CONFIRM, "resume", "");
                break;
            case Actions.DELETE_CONFIRM:
                //perform the delete, then refresh the details
                geoImageService.deleteLocalData(backendGeoImageId);
            // DELETE_CONFIRM has no break, so after deleting it falls through into this refresh.
            case Actions.RELOAD_DETAIL:
                updateUI();
                break;
            case "suspend":
                unsubscribeDownloadUpdates();
                break;
            case "finish":
                unsubscribeDownloadUpdates();
                // Hands the picker's LIST_REFRESH action back as this screen's result, rather than
                // an action of this presenter.
                view.finish(GeoImagePickerPresenter.Actions.LIST_REFRESH, "");
                break;
            default:
                super.dispatchAction(action, payload, requestCode);
        }

    }

    /**
     * Expects {"properties": {"backendImageId", "imageType", "title", "downloadableSize"}}. updateUI
     * reads title and downloadableSize from this same stored object later.
     */
    private void parsePresenterPayload(String geoImagePayload) {
        // The properties object must hold backendImageId and imageType here; title and
        // downloadableSize are read later, in updateUI.
        openPayload = RuntimeProperties.getJSONProvider().getJSONObject(geoImagePayload);
        IJSONObject properties = openPayload.getJSONObject("properties");
        backendGeoImageId = properties.getString("backendImageId");
        type = properties.getEnum(GeoImageService.FrontendGeoImageType.class, "imageType");
    }

    private void updateUI() {
        String localStatus = geoImageService.getLocalDataStatus(backendGeoImageId);
        // These are exact string matches, so any other status (including null) counts as neither
        // saved nor saving, and the menu then offers download.
        boolean isLocalData = "Saved to device".equals(localStatus);
        boolean isSyncing = "Saving to device".equals(localStatus);
        IJSONObject geoImageProperties = openPayload.getJSONObject("properties");
        String downloadableSize = Formatting.humanReadableBytes(geoImageProperties.getLong("downloadableSize"));
        if (view != null) {
            view.setGeoImageText(geoImageProperties.getString("title"), downloadableSize, localStatus);
            view.indicateSyncProgress(isSyncing);
            // Open is always offered, plus one action chosen in order syncing, saved, otherwise
            // download: syncing gives 8|4 = 12, saved gives 8|2 = 10, anything else gives 8|1 = 9.
            view.updateMenuActions(ACTIONS_OPEN | (isSyncing ? ACTIONS_SYNC : (isLocalData ? ACTIONS_DELETE : ACTIONS_DOWNLOAD)));
        }
    }

    private void startDownload() {
        onBackgroundThread(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // The single ID is wrapped in a one-element array because queueDownloads
                        // takes an array, the same shape the picker builds for multi-select.
                        IJSONArray geoImages = RuntimeProperties.getJSONProvider().getJSONArray();
                        geoImages.add(backendGeoImageId);
                        geoImageService.queueDownloads(geoImages);
                        return true;
                    }
                },
                new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean foundData) throws Exception {
                        // Repaints right after queueing so the status text and menu reflect the
                        // new queue state.
                        updateUI();
                        if (!foundData) {
                            metrics.log( "Error: no mbtiles data found for Map Sheet " + backendGeoImageId );
                            if (view != null) {
                                view.showAlert("No offline tile data found.");
                            }
                        }
                    }
                });
    }
    private void subscribeToDownloadUpdates() {
        if (downloadingSubscription != null) {
            return;
        }
        // observeOn(mainThread) makes both callbacks run on the main scheduler, where updateUI
        // touches the view.
        downloadingSubscription = geoImageService.getDownloadUpdates()
                .observeOn(mainThread)
                .subscribe(
                        new Consumer<DownloadUpdate>() {
                            @Override
                            public void accept(DownloadUpdate downloadUpdate) throws Exception {

                                // Only file-finished events trigger a repaint; other update types
                                // are ignored.
                                if(downloadUpdate.getType() == DownloadUpdate.UPDATE_TYPE_FILE_FINISHED) {
                                    updateUI();
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                metrics.logException(throwable);
                                updateUI();
                                if (view != null) {
                                    view.showAlert("Error encountered downloading Map Sheet data");
                                }
                            }
                        }
                );
    }

    private void unsubscribeDownloadUpdates() {
        if (downloadingSubscription == null) {
            return;
        }
        // Dispose and then clear the field, so the next "resume" passes the null check and
        // subscribes again.
        downloadingSubscription.dispose();
        downloadingSubscription = null;
    }

    /**
     * The constructor is private, so this factory is the only way in; it also creates the tagged
     * logger for the base class.
     */
    public static GeoImageDetailsPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        return new GeoImageDetailsPresenter(app, view, mainThread, logFactory.getLogger("GeoImageDetailsP"));
    }
}
