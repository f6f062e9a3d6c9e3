package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;

/**
 * An extension to QRScannerPresenter, specifically for handling the QR code used for signing into
 * CalTopo at an event. This does very little different from the base QRScannerPresenter, except
 * that it handles QR links a little differently, and it adds launchInAppBrowser as an option for
 * showing the CalTopo login page.
 */
public class LoginQRScannerPresenter extends QRScannerPresenter {

	public interface View extends QRScannerPresenter.View {
		void launchInAppBrowser(String url);
	}

	private LoginQRScannerPresenter(MobileApp app, View view, Scheduler mainThreadScheduler,
									ILogger log) {
		super(app, view, mainThreadScheduler, log);
	}

	public static LoginQRScannerPresenter create(MobileApp app, View view,
												 Scheduler mainThreadScheduler,
												 ILogFactory logFactory) {
		return new LoginQRScannerPresenter(app, view, mainThreadScheduler, logFactory.getLogger("LoginQRScannerP"));
	}

	@Override
	protected void handleUrl(URLInfo url) {
		// Only group-join codes are accepted. Anything else shows an alert and resumes scanning.
		if (QRScannerPresenter.isGroupJoin(url)) {
			// A null result means the code's server cannot be used. The scanner is resumed so
			// another code can be read.
			if (MainPresenter.ensureOpenAppLinkServer(view, url.getServer(), "", "join this group") == null) {
				view.showAlert(url.getServer() + " is not valid for this build");
				dispatchAction("resume", "", 0);
				return;
			}
			// Segment 1 holds the group id and segment 3 the secret. A path with fewer than four
			// segments would throw here.
			String[] pathElements = url.getSegments();
			String groupId = pathElements[1];
			String secret = pathElements[3];
			// Guest sign-in, not sign-up. The null device name yields the plain "CalTopo App"
			// name.
			String signInURL = LoginPresenter.buildSignInURL(app, null, groupId, secret, true, false);

			((View)view).launchInAppBrowser(signInURL);
		}
		else {
			view.showAlert("This QR code scanner only handles codes for joining an event or " +
					"team. Other types of QR codes are handled by the scanner available from the " +
					"main menu once signed in to the app.");
			dispatchAction("resume", "", 0);
		}
	}
}
