/*
 * Base activity for ServicePresenter screens that adds an OK alert and a Yes/Cancel confirm
 * dialog, both passed with false to the inherited showAlert, and turns off dispatching actions
 * after boot.
 */
package org.welvavio.mobile.activities;

import androidx.appcompat.app.AlertDialog;

import org.welvavio.mobile.presenter.ServicePresenter;

public abstract class ServiceActivity<T extends ServicePresenter> extends PresenterActivity<T> {

	public ServiceActivity(int layoutId) {
		super(layoutId);
	}

	/**
	 * r runs when OK is tapped, so it must not be null.
	 */
	public void showAlert(String message, Runnable r) {
		super.showAlert(false, new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("OK", (dialog, buttonKey) -> r.run()));
	}

	/**
	 * A null y leaves Yes doing nothing beyond closing the dialog, and a null n gives Cancel no
	 * listener.
	 */
	public void showConfirm(String message, Runnable y, Runnable n) {
		showAlert(false, new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton("Yes", (dialog, buttonKey) -> { if (y != null) y.run(); })
					.setNegativeButton("Cancel", n == null ? null : (dialog, buttonKey) -> n.run()));
	}

	@Override
	protected boolean shouldDispatchActionsAfterBoot() { return false; }
}
