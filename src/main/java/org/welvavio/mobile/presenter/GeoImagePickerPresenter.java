/*
 * Drives the geo image list screen: it fetches the list from the service in the background, turns
 * each entry into a menu item, and refreshes the view whenever downloads, deletes or a sync change
 * it. Download and delete work on a multi-select payload and first show a confirm dialog with the
 * total size. That dialog forwards only the selected backend IDs to the confirm action, which
 * queues or deletes them. A download-update subscription, held only between "resume" and
 * "suspend"/"finish", reloads the list whenever the number of remaining geo-image files changes.
 * Choosing an item launches the detail screen with that item's JSON.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadUpdate;

public class GeoImagePickerPresenter extends BasePresenter<GeoImagePickerPresenter.View> {

    public static class Actions extends BasePresenter.Actions {
        public static final String SYNC = "geo-image/list/sync";
        public static final String LIST_REFRESH = "geo-image/list/refresh";
        public static final String GEO_IMAGE_DETAILS = "geo-image/details";
        /**
         * This is the same string as the detail presenter's GEO_IMAGE_OPEN, so an open request
         * coming back from that screen matches this case.
         */
        public static final String GEO_IMAGE_OPEN = "geo-image/open";
        public static final String DOWNLOAD = "geo-image/list/download";
        public static final String DOWNLOAD_CONFIRM = "geo-image/list/download-confirm";
        public static final String DELETE = "geo-image/list/delete";
        public static final String DELETE_CONFIRM = "geo-image/list/delete-confirm";
        public static final String ENABLE_CELLULAR = "geo-image/list/enable-cellular";
    }

    public interface View extends BaseView {
        void indicateSyncProgress(boolean inProgress);
        void setTitle(CharSequence title);
        void refreshList(List<AppMenuItem> menuItems);
    }

    private final GeoImageService geoImageService;
    private Disposable downloadSubscription = null;
    /**
     * Remaining geo-image file count from the most recent download update; the next update
     * compares against it to decide whether to reload.
     */
    private int downloadsInProgress = 0;

    private GeoImagePickerPresenter(MobileApp app, View view, Scheduler mainThread, ILogger logger) {
        super(app, view, mainThread, logger);
        geoImageService = app.getComponents().get(GeoImageService.class);
    }

    @Override
    public void dispatchAction(String action, String payload, int requestCode) {
        System.out.println("GeoImagePickerPresenter.dispatchAction: " + action + " -- " + payload);

        switch (action) {
            case "start":
                // A null payload, or one that does not parse to an object, leaves the title
                // unchanged.
                if (payload != null) {
                    IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                    if(request != null) {
                        view.setTitle(request.getString("title"));
                    }
                }
                break;
            case "resume":
                // There is no break here, so "resume" subscribes (a no-op if already subscribed)
                // and then falls into the list reload.
                subscribeToDownloadUpdates();
            case Actions.LIST_REFRESH:
                loadAndDisplayGeoImagePicker();
                break;
            case Actions.GEO_IMAGE_OPEN:
                if (payload != null) {
                    IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject(payload);
                    if(request != null) {
                        // Re-serialises the parsed object as the result, so nothing happens unless
                        // the payload parses to an object.
                        view.finish(Actions.GEO_IMAGE_OPEN, request.toString());
                    }
                }
                break;
            case Actions.GEO_IMAGE_DETAILS:
                // The list item's JSON is passed on unchanged as the detail screen's start
                // payload, which parses its "properties" field.
                view.launch("GeoImageDetails", "", payload);
                break;
            case Actions.SYNC:
                syncNow();
                break;
            case Actions.DOWNLOAD:
                // confirm the total download size before downloading
                Pair<Long, IJSONArray> downloadActionData = parseMultiSelectPayload(payload);
                long downloadSize = downloadActionData.getFirst();
                String size = Formatting.humanReadableBytes(downloadSize);

                // The dialog carries only the array of backend IDs, not the full item objects, so
                // DOWNLOAD_CONFIRM and ENABLE_CELLULAR receive a plain ID array.
                view.showConfirm("Download " + size + " of GeoImage data?", Actions.DOWNLOAD_CONFIRM, downloadActionData.getSecond().toString());
                break;
            case Actions.DOWNLOAD_CONFIRM:
                boolean networkCellular = app.getComponents().get(NetworkInformation.class).isCellular();
                // True only on cellular with the allowed-networks setting exactly "wifi".
                boolean networkRestricted = networkCellular && app.getComponents().get(MobileSettingsProvider.class).getOffline().getAllowedNetworks().equals("wifi");

                if (networkCellular && networkRestricted) {
                    // The ID array is forwarded as the payload, so ENABLE_CELLULAR can still start
                    // the same downloads after the setting changes.
                    view.showConfirm("Your current settings prevent downloading unless connected to Wi-Fi. Do you want to enable cellular downloads in order to continue?", Actions.ENABLE_CELLULAR, payload);
                } else {
                    //do the downloading based on the payload
                    startDownload(payload);
                }
                break;
            case Actions.ENABLE_CELLULAR:
                //update settings, start download
                app.getComponents().get(MobileSettingsProvider.class).getOffline().setAllowedNetworks("any");
                startDownload(payload);
                break;
            case Actions.DELETE:
                // confirm the total size before deleting local data
                Pair<Long, IJSONArray> deleteActionData = parseMultiSelectPayload(payload);
                long deleteSize = deleteActionData.getFirst();
                String hrSize = Formatting.humanReadableBytes(deleteSize);

                view.showConfirm("Delete " + hrSize + " of GeoImage data?", Actions.DELETE_CONFIRM, deleteActionData.getSecond().toString());
                break;
            case Actions.DELETE_CONFIRM:
                // The payload is the ID array built in DELETE, e.g. ["a","b"], copied into a list
                // of strings for deleteLocalData.
                IJSONArray geoImages = RuntimeProperties.getJSONProvider().getJSONArray(payload);
                ArrayList<String> backendGeoImageIds = new ArrayList<>();
                for (int i = 0; i < geoImages.size(); i++) {
                    backendGeoImageIds.add(geoImages.getString(i));
                }
                geoImageService.deleteLocalData(backendGeoImageIds);
                // Deletion itself runs synchronously on this thread; only the list reload that
                // follows runs in the background.
                loadAndDisplayGeoImagePicker();
                break;
            case "suspend":
                unsubscribeDownloadUpdates();
                break;
            case "finish":
                unsubscribeDownloadUpdates();
                view.finish();
                break;
            default:
                super.dispatchAction(action, payload, requestCode);
        }
    }

    /**
     * Fetches the list off the main thread and hands the built items to the view in the consumer;
     * any exception from getList gives an empty list, so the view then shows no items rather than
     * an error.
     */
    private void loadAndDisplayGeoImagePicker() {
        onBackgroundThread(
                new Callable<List<AppMenuItem>>() {
                    @Override
                    public List<AppMenuItem> call() {
                        IJSONObject backendResponse;
                        try {
                            backendResponse = geoImageService.getList(null, false);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            return new ArrayList<AppMenuItem>();
                        }

                        IJSONArray geoImages = backendResponse.getJSONArray("list");
                        List<AppMenuItem> geoImageMenuItems = new ArrayList<AppMenuItem>();
                        for(int i = 0; i < geoImages.size(); i++) {
                            IJSONObject geoImage = geoImages.getJSONObject(i);
                            IJSONObject geoImageProperties = geoImage.getJSONObject("properties");

                            // Each row gets a one-entry action menu that opens the detail screen,
                            // the same action as tapping the row itself.
                            ArrayList<AppMenuItem> geoImageDetailsActionMenu = new ArrayList<>();
                            geoImageDetailsActionMenu.add(AppMenuItem.createMenuItem(Actions.GEO_IMAGE_DETAILS, "ic_list_info", "Map Sheet Detail", geoImage));
                            // A missing isLocal flag counts as false, so the row shows the remote
                            // icon.
                            String geoImageIcon = geoImageProperties.getBoolean("isLocal", false) ? "ic_list_syncstate_synced" : "ic_list_syncstate_remote";
                            geoImageMenuItems.add(
                                    AppMenuItem.createMenuItem(
                                            Actions.GEO_IMAGE_DETAILS, geoImageIcon,
                                            geoImageProperties.getString("title", "N/A"), geoImage, geoImageDetailsActionMenu)
                            );

                        }
                        return geoImageMenuItems;
                    }
                },
                new Consumer<List<AppMenuItem>>() {
                    @Override
                    public void accept(List<AppMenuItem> appMenuItems) {
                        view.refreshList(appMenuItems);
                    }
                });
    }

    private void syncNow() {

        // The progress indicator is switched on before the background work starts, and the result
        // consumer switches it off again.
        view.indicateSyncProgress(true);
        final int syncAttempts = 3;
        onBackgroundThread(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {

                        boolean syncSuccessful = false;

                        // Up to three attempts, stopping at the first success: fail, fail, succeed
                        // means three calls returning true, and three failures return false.
                        for (int i = 0; i < syncAttempts && !syncSuccessful; i++) {
                            ICommonDAO dao = app.getDAO();
                            dao.open();
                            // The acting account is set from the DAO's offline account before each
                            // attempt, and the DAO is opened and closed around every try.
                            RequestProperties.setActingAccount(dao.getOfflineAccount());
                            syncSuccessful = app.getComponents().get(IAPIClientProvider.class).syncAccount(dao.getOfflineAccount(), 0L);
                            dao.close();
                        }
                        return syncSuccessful;
                    }
                },
                new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {
                        if (view != null) {
                            view.indicateSyncProgress(false);

                            if (!result) {
                                // On failure, the confirm dialog's action is SYNC itself, so
                                // accepting it simply runs syncNow again.
                                view.showConfirm("Unable to sync GeoImages. Retry sync?", Actions.SYNC, "");
                            } else {
                                loadAndDisplayGeoImagePicker();
                            }
                        }
                    }
                });

    }


    /**
     * The payload is a JSON array of strings, each of which is itself a serialised list item; for
     * items sized 1000 and 2500 bytes the result is (3500, [id1, id2]).
     */
    private Pair<Long, IJSONArray> parseMultiSelectPayload(String geoImageListPayload) {

        IJSONArray geoImagePayload = RuntimeProperties.getJSONProvider().getJSONArray(geoImageListPayload);
        long totalDownloadSize = 0;
        IJSONArray backendGeoImageIds = RuntimeProperties.getJSONProvider().getJSONArray();
        for (int i = 0; i < geoImagePayload.size(); i++) {
            // Each element is parsed a second time because it is stored as a string, not as a
            // nested object.
            IJSONObject geoImage = RuntimeProperties.getJSONProvider().getJSONObject(geoImagePayload.getString(i)).getJSONObject("properties");
            totalDownloadSize += geoImage.getLong("downloadableSize");
            backendGeoImageIds.add(geoImage.getString("backendImageId"));
        }

        return new Pair<>(totalDownloadSize, backendGeoImageIds);
    }

    private void startDownload(String backendGeoImageIdsJSON) {
        onBackgroundThread(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // The payload is parsed straight into the ID array that queueDownloads
                        // expects.
                        geoImageService.queueDownloads(RuntimeProperties.getJSONProvider().getJSONArray(backendGeoImageIdsJSON));
                        return true;
                    }
                },
                new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean foundData) throws Exception {
                        if (!foundData) {
                            metrics.log("No mbtiles data found for Map Sheet(s)" );
                        }
                        if (view != null) {
                            if (!foundData) {
                                view.showAlert("No offline tile data found.");
                            }
                            // Reloads the list after queueing so row icons reflect the new state.
                            loadAndDisplayGeoImagePicker();
                        }
                    }
                });
    }

    private void subscribeToDownloadUpdates() {
        // Subscribes only when no subscription is held, so repeated "resume" dispatches do not
        // stack subscriptions.
        if (downloadSubscription == null) {
            downloadSubscription = geoImageService.getDownloadUpdates()
                    .observeOn(mainThread)
                    .subscribe(
                            new Consumer<DownloadUpdate>() {
                                @Override
                                public void accept(DownloadUpdate downloadUpdate) throws Exception {
                                    int oldCount = downloadsInProgress;
                                    // Reloads only when the remaining count changes: 3 to 2
                                    // triggers a reload, while 2 to 2 does not.
                                    downloadsInProgress = downloadUpdate.getFilesRemaining(Download.TYPE_GEOIMAGE);
                                    if (view != null && oldCount != downloadsInProgress) {
                                        loadAndDisplayGeoImagePicker();
                                    }
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    metrics.logException(throwable);
                                    // Resetting to 0 means the next update with any non-zero
                                    // remaining count will differ and trigger a reload.
                                    downloadsInProgress = 0;
                                    if (view != null) {
                                        view.showAlert("Error encountered downloading Map Sheet data");
                                        loadAndDisplayGeoImagePicker();
                                    }
                                }
                            }
                    );
        }
    }

    private void unsubscribeDownloadUpdates() {
        if (downloadSubscription == null) {
            return;
        }
        // Clearing the field after disposing lets the next "resume" subscribe again.
        downloadSubscription.dispose();
        downloadSubscription = null;
    }


    /**
     * The only way to build this presenter, since the constructor is private; it also supplies the
     * tagged logger.
     */
    public static GeoImagePickerPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        return new GeoImagePickerPresenter(app, view, mainThread, logFactory.getLogger("MapPickerP"));
    }
}
