package org.welvavio.compatibility;

/**
 * What a presenter asks of its screen: dialogs (an action names what the presenter runs when the
 * user answers, with its payload), leaving or opening screens, the waiting indicator and
 * permissions.
 */
public interface BaseView {
	void showAlert(String message);

	void showAlert(String message, String action, String payload);

	void showConfirm(String message, String action, String payload);

	void showConfirm(String message, String action, String cancelAction, String payload);

	void showConfirm(String message, String okayText, String okayAction, String cancelText, String cancelAction, String payload);

	void showPasswordPrompt(String message, String okayText, String action);

	void finish();

	/** Closes the screen, handing the action and payload back to the screen that opened it. */
	void finish(String action, String payload);

	/**
	 * @param subActivityClassName the screen's name without "Activity", e.g. "MapDetails"
	 */
	void launch(String subActivityClassName, String action, String payload);

	/**
	 * @param returnAction the action run when the opened screen finishes
	 */
	void launch(String subActivityClassName, String action, String payload, String returnAction);

	void showWaitingWithoutStackControl(String tag, String message, String cancelAction, boolean showCancel, boolean canCancelFromTouchOutside);

	void dismissWaiting();

	boolean getCameraPermission();

	void requestLocationPermission(String responseAction);

	void requestCameraPermission();

	/** When the app was first installed, in milliseconds since the epoch. */
	long getFirstInstallTime();
}
