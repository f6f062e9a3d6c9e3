/*
 * Keeps the new-map dialog's views and choices from when the dialog is built until a button is
 * pressed, then passes all of them, along with the dialog and the button index, to
 * MainActivity.onNewMapDialogOk.
 */
package org.welvavio.mobile.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.welvavio.compatibility.IJSONArray;

// The OK button of MainActivity's new-map dialog
public final class NewMapDialogOkListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText titleView;
    public final List mapModes;
    public final Spinner modeSpinner;
    public final IJSONArray workspaces;
    public final Spinner accountSpinner;
    public final Spinner folderSpinner;

    /**
     * Each argument is stored as given, without checks, so a null reaches onNewMapDialogOk
     * unchanged.
     */
    public NewMapDialogOkListener(MainActivity activity, EditText titleView, List mapModes, Spinner modeSpinner,
            IJSONArray workspaces, Spinner accountSpinner, Spinner folderSpinner) {
        this.activity = activity;
        this.titleView = titleView;
        this.mapModes = mapModes;
        this.modeSpinner = modeSpinner;
        this.workspaces = workspaces;
        this.accountSpinner = accountSpinner;
        this.folderSpinner = folderSpinner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The button index i is passed on unchecked, so any handling of it is left to
        // onNewMapDialogOk.
        this.activity.onNewMapDialogOk(this.titleView, this.mapModes, this.modeSpinner, this.workspaces, this.accountSpinner, this.folderSpinner, dialogInterface, i);
    }
}
