/*
 * Handles the settings screen by turning string actions with JSON payloads from the view into
 * changes on the settings provider, tile cache, metrics and media sync. Changing the cache size
 * takes two steps: a background count of tiles that would be removed, then either a confirm dialog
 * or a direct apply through the confirm action. Each refresh builds one SettingsData and pushes it
 * to the view twice: first with the stored settings, then again once the background read of cache
 * statistics completes. Cache resize and clear run in the background behind a waiting indicator,
 * and success ends with another refresh.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.service.GpsService;
import org.welvavio.mobile.model.DropdownUtility;
import org.welvavio.mobile.model.SettingsData;

public class SettingsPresenter extends BasePresenter<SettingsPresenter.View> {

    /**
     * Action names the view sends to dispatchAction. The confirm and revert pair is also handed to
     * showConfirm as the two button actions, so the user's answer comes back through
     * dispatchAction.
     */
    public static class Actions extends BasePresenter.Actions {
        public static final String DIAGNOSTIC_REPORT = "diag:report";
        public static final String CLEAR_TILE_CACHE = "tile_cache:clear";
        public static final String CHANGE_RECORD_DETAIL = "settings:record_detail";
        public static final String CHANGE_TILE_DOWNLOAD_NETWORKS = "settings:tile_download_networks";
        public static final String CHANGE_MEDIA_DOWNLOAD_NETWORKS = "settings:media_download_networks";
        public static final String CHANGE_CACHE_SIZE = "settings:cache_size";
        public static final String CHANGE_CACHE_SIZE_CONFIRM = "settings:cache_size/confirm";
        public static final String CHANGE_CACHE_SIZE_REVERT = "settings:cache_size/revert";
        public static final String CHANGE_CRASH_USAGE_REPORTING = "settings:crash_usage_reporting";
    }

    /**
     * Key that pairs the showWaiting call in cacheAction with its dismissWaiting.
     */
    public static final String WAITING_CACHE = "clearing_cache";

    private LocalTileProvider tileProvider;
    private MobileSettingsProvider settingsProvider;

    private MetricReporting metrics;

    private GpsService gpsService;
    private APIClientProvider apiClientProvider;
    private SQLiteDAO dao;

    /**
     * Private, so instances come from create. Every collaborator is taken from the app injector at
     * construction.
     */
    private SettingsPresenter(MobileApp app, View view, Scheduler mainThreadScheduler, ILogger logger) {
        super(app, view, mainThreadScheduler, logger);

        metrics = app.injector.metricReporting();
        tileProvider = app.injector.localTileProvider();
        settingsProvider = app.injector.mobileSettingsProvider();
        gpsService = app.injector.gpsService();
        apiClientProvider = app.injector.apiClientProvider();
        dao = app.injector.dao();
    }

    @Override
    public void dispatchAction(String action, String json, int requestCode) {
        log.i("dispatchAction " + action + ": " + json);
        // A null action can't be switched on, so it is dropped without reaching the base class.
        if (action == null) return;
        switch (action) {
            case Actions.CHANGE_TILE_DOWNLOAD_NETWORKS:
                // The setting cases each read the string field "value" from the JSON payload and
                // store it unchanged.
                settingsProvider.getOffline().setAllowedNetworks(RuntimeProperties.getJSONProvider().getJSONObject(json).getString("value"));
                break;
            case Actions.CHANGE_MEDIA_DOWNLOAD_NETWORKS:
                settingsProvider.setMediaSyncAllowedNetworks(RuntimeProperties.getJSONProvider().getJSONObject(json).getString("value"));
                // Wakes the media sync thread so it sees the new network rule.
                apiClientProvider.notifyMediaSyncThread();
                break;
            case Actions.CHANGE_RECORD_DETAIL:
                settingsProvider.getLocation().setRecordingLevel(RuntimeProperties.getJSONProvider().getJSONObject(json).getString("value"));
                break;
            case Actions.CHANGE_CRASH_USAGE_REPORTING:
                settingsProvider.getPrivacy().setCrashAndUsageReportingAllowed(RuntimeProperties.getJSONProvider().getJSONObject(json).getString("value"));
                break;
            case Actions.CHANGE_CACHE_SIZE: {
                checkChangeCacheSizeWillTrim(json);
                break;
            }
            case Actions.CHANGE_CACHE_SIZE_REVERT: {
                // Re-rendering from the stored settings puts the dropdown back to the current
                // cache size after the user declines.
                updateView();
                break;
            }
            case Actions.CHANGE_CACHE_SIZE_CONFIRM: {
                // Integer.parseInt throws NumberFormatException if "value" is not numeric. The
                // setting is saved before the provider is resized in the background.
                final int newSize = Integer.parseInt(RuntimeProperties.getJSONProvider().getJSONObject(json).getString("value"));
                settingsProvider.getTileCache().setMaxTileCount(newSize);
                cacheAction("Resizing cache ...", new Runnable() {
                    @Override
                    public void run() {
                        tileProvider.setMaxTileCount(newSize);
                    }
                });
                break;
            }
            case Actions.CLEAR_TILE_CACHE:
                cacheAction("Clearing cache ...", new Runnable() {
                    @Override
                    public void run() {
                        tileProvider.clearCache();
                    }
                });
                break;
            case Actions.DIAGNOSTIC_REPORT:
                // Sending a report switches a stored "off" reporting setting back to "on" and
                // refreshes the view so the dropdown shows it.
                if (settingsProvider.getPrivacy().getCrashAndUsageReportingAllowed().equalsIgnoreCase("off")) {
                    settingsProvider.getPrivacy().setCrashAndUsageReportingAllowed("on");
                    updateView();
                }
                if (!metrics.isCollectionEnabled()) metrics.setCollectionEnabled(true);
                metrics.sendDiagnosticData();
                view.showAlert("Report sent");
                break;
            case "resume":
                updateView();
                break;
            default:
                // Unhandled actions go to the base presenter. The return skips nothing extra,
                // since the switch is the last statement.
                super.dispatchAction(action, json, requestCode);
                return;
        }
    }

    private void updateView() {
        final SettingsData data = new SettingsData();

        data.hasGps = gpsService.hasGps();
        // Each dropdown matches a stored value against its options; the last argument differs
        // between dropdowns.
        data.tileDownloadNetworks = DropdownUtility.getSelectedOption(data.selectOptions.get("tileDownloadNetworks"), settingsProvider.getOffline().getAllowedNetworks(), 0);
        data.showMediaSettings = dao.getOfflineAccount().isFeatureFlagEnabled("Photowaypoints");
        data.mediaDownloadNetworks = DropdownUtility.getSelectedOption(data.selectOptions.get("mediaDownloadNetworks"), settingsProvider.getMediaSyncAllowedNetworks(), 0);
        data.recordDetail = DropdownUtility.getSelectedOption(data.selectOptions.get("recordDetail"), settingsProvider.getLocation().getRecordingLevel(), 0);
        data.crashAndUsageReporting = DropdownUtility.getSelectedOption(data.selectOptions.get("crashAndUsageReporting"), settingsProvider.getPrivacy().getCrashAndUsageReportingAllowed(), 1);

        // The max tile count is turned into a string so it can be compared with the option values.
        data.cacheSize = DropdownUtility.getSelectedOption(data.selectOptions.get("cacheSize"), ""+tileProvider.getMaxTileCount(), 0);

        view.update(data);

        // File size and tile count are read in the background, then merged into the same data
        // object and sent again. Bytes are divided by 1000 twice, so 25,000,000 bytes shows as
        // 25.0.
        onBackgroundThread(new Callable<CacheState>() {
            public CacheState call() {
                return new CacheState(tileProvider.getFileSize()/1000.0/1000.0, tileProvider.getTileCount(), tileProvider.getMaxTileCount());
            }
        }, new Consumer<CacheState>() {
            @Override
            public void accept(CacheState cacheState) {
                data.tileCount = cacheState.tileCount;
                data.tileSize = cacheState.fileSize;
                view.update(data);
            }
        });

    }

    /**
     * Carries the cache figures from the background callable to the consumer that updates the
     * view.
     */
    class CacheState {

        public CacheState(double fileSize, int tileCount, int maxTiles) {
            this.tileCount = tileCount;
            this.maxTiles = maxTiles;
            this.fileSize = fileSize;
        }
        public int tileCount;
        public int maxTiles;
        public double fileSize;
    }

    /**
     * Works out roughly how many tiles a smaller cache limit would drop. With 5000 cached tiles
     * and a new size of 3000, trim is 2000 and the user is asked to confirm. With a new size of
     * 8000, max(0, -3000) gives 0, so the change is applied directly.
     */
    private void checkChangeCacheSizeWillTrim(final String json) {
        final int newSize = Integer.parseInt(RuntimeProperties.getJSONProvider().getJSONObject(json).getString("value"));

        onBackgroundThread(new Callable<Integer>() {
            public Integer call() {
                return Math.max(0, tileProvider.getTileCount() - newSize);
            }
        }, new Consumer<Integer>() {
            @Override
            public void accept(Integer trim) {
                // Choosing the size already in effect does nothing: no dialog and no write.
                if (newSize != tileProvider.getMaxTileCount()) {
                    if (trim > 0) {
                        view.showConfirm("Changing this setting will remove approximately " + trim + " cached tiles. Continue?", Actions.CHANGE_CACHE_SIZE_CONFIRM, Actions.CHANGE_CACHE_SIZE_REVERT, json);
                    } else {
                        // Reuses the confirm path so a direct apply and a confirmed apply run the
                        // same code.
                        dispatchAction(Actions.CHANGE_CACHE_SIZE_CONFIRM, json, 0);

                    }
                }
            }
        });
    }

    /**
     * Runs a tile cache operation behind the WAITING_CACHE indicator. The callable returns an
     * empty string on success and a message if any Exception is thrown, which the consumer turns
     * into an alert or a refresh.
     */
    private void cacheAction(String waiting, final Runnable action) {
        showWaiting(WAITING_CACHE, waiting, null, false, false);
        onBackgroundThread(new Callable<String>() {
            public String call() {
                try {
                    action.run();
                } catch (Exception e) {
                    return "Failed to clear cache";
                }
                return "";
            }
        }, new Consumer<String>() {
            @Override
            public void accept(String err) {
                // The indicator is dismissed before either outcome, so it never stays up after
                // failure.
                dismissWaiting(WAITING_CACHE);
                if (err != null && err.length() > 0) {
                    view.showAlert(err);
                } else {
                    updateView();
                }
            }
        });
    }

    /**
     * update may be called twice per refresh, the second time with tile count and size filled in.
     */
    public interface View extends BaseView {
        void update(SettingsData data);
    }

    /**
     * The logger is created here with the tag "SettingsP" and passed to the private constructor.
     */
    public static SettingsPresenter create(MobileApp app, View view, Scheduler mainThreadScheduler, ILogFactory logf) {
        return new SettingsPresenter(app, view, mainThreadScheduler, logf.getLogger("SettingsP"));
    }

}
