/*
 * Shows one image, given either a file URI or base64 bytes, and shares it from the same source.
 * Start reads the payload into fields, sets the title and the share menu, and then displays the
 * image. If the URI cannot be shown but a backend media id exists, the original is downloaded in
 * the background and display is tried again. The close and share actions reuse the fields set at
 * start.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;

public class ImagePresenter extends BasePresenter<ImagePresenter.View> {

	public static class Actions extends BasePresenter.Actions {
		public static final String CLOSE = "image/close";
		public static final String SHARE = "image/share";
	}

	/**
	 * Menu flag passed to updateMenuActions; 0 means no menu actions.
	 */
	public static final int ACTIONS_SHARE = 1;

	private boolean allowShare;
	private String title;
	private String backendMediaId;
	private String fileURI;
	private String filename;
	private String filetype;
	private String b64Image;

	private BackendMediaService backendMediaService;
	private SQLiteDAO dao;

	private ImagePresenter(MobileApp app, View view, Scheduler scheduler, ILogger logger) {
		super(app, view, scheduler, logger);
		this.backendMediaService = app.injector.backendMediaService();
		this.dao = app.injector.dao();
	}

	@Override
	public void dispatchAction(String action, String data, int requestCode) {
		switch (action) {
			case "start":
				IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(data);

				// title, filename and filetype are read without defaults. The other fields default
				// to null, and sharing is allowed unless the payload turns it off.
				title = payload.getString("title");
				filename = payload.getString("filename");
				filetype = payload.getString("filetype");
				backendMediaId = payload.getString("backendMediaId", null);
				fileURI = payload.getString("fileUri", null);
				b64Image = payload.getString("b64Image", null);
				allowShare = payload.getBoolean("allowShare", true);

				view.setTitle(title);
				view.updateMenuActions(allowShare ? ACTIONS_SHARE : 0);

				if (!displayImage()) {
					// On failure, shows an alert whose action is finish.
					view.showAlert("Unable to render Image", "finish", "");
				}

				break;
			case Actions.CLOSE:
				// Close is passed on as the base finish action, with empty data and request code
				// 0.
				super.dispatchAction("finish", "", 0);
				break;
			case Actions.SHARE:
				if (!doShare()) view.showAlert("Unable to share Image", "finish", "");
				break;
			default:
				super.dispatchAction(action, data, requestCode);
		}
	}

	/**
	 * Returns true when the image is shown or a download was started. Returns false when the
	 * image cannot be rendered and there is no backend media to fetch.
	 */
	private boolean displayImage() {
		if (fileURI != null) {
			if (view.displayImageUri(fileURI)) return true;

			// The local file could not be shown, so fetch the original media first
			if (backendMediaId == null) return false;
			// Shows a waiting screen, whose close action is CLOSE, while the original media syncs.
			view.showWaitingWithoutStackControl("media-sync", "Downloading image...", Actions.CLOSE, true, false);
			if (backendMediaId != null) {
				// The DAO is open only for the sync call, which runs off the UI thread.
				onBackgroundThread(() -> {
					dao.open();
					boolean synced = backendMediaService.maybeSyncMediaData(backendMediaId, BackendMediaService.ORIGINAL);
					dao.close();
					return synced;
				}, synced -> {
					if (synced) {
						// Calls displayImage again so the URI is tried once more now that the
						// original is synced, then removes the waiting screen.
						displayImage();
						view.dismissWaiting();
					} else {
						view.showAlert("Unable to sync original media -- please try again later.", "finish", null);
					}
				});
			}

			// Here true means a download was started, not that the image is already on screen.
			return true;
		} else {
			// With no URI, the base64 data is rendered directly.
			return view.displayImageBytes(b64Image);
		}
	}

	private boolean doShare() {
		// Shares by URI when one is present, otherwise by the base64 bytes, the same choice
		// displayImage makes.
		if (fileURI != null) return view.doShareUri(filename, filetype, fileURI);
		else return view.doShareBytes(filename, filetype, b64Image);
	}

	public static ImagePresenter create(MobileApp app, View view, Scheduler scheduler, ILogFactory logFactory) {
		return new ImagePresenter(app, view, scheduler, logFactory.getLogger("ImageP"));
	}

	public interface View extends BaseView {
		void setTitle(CharSequence title);
		void updateMenuActions(int actions);
		boolean displayImageUri(String uri);
		boolean displayImageBytes(String b64Image);
		boolean doShareUri(String filename, String filetype, String uri);
		boolean doShareBytes(String filename, String filetype, String b64Image);
	}
}
