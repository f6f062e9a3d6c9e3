package org.welvavio.mobile.activities;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.welvavio.compatibility.IJSONArray;

// Synthesized lambda implementation of `onClick(DialogInterface, int)` of method `android.content.DialogInterface.OnClickListener`
public final class MainActivity$$ExternalSyntheticLambda14 implements DialogInterface.OnClickListener {
    /**
     * Captured values, kept in constructor order and passed in that order on each click.
     */
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ Spinner f$3;
    public final /* synthetic */ IJSONArray f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ Spinner f$6;

    public MainActivity$$ExternalSyntheticLambda14(MainActivity activity, EditText text, List list, Spinner spinner,
            IJSONArray array, Spinner secondSpinner, Spinner thirdSpinner) {
        this.f$0 = activity;
        this.f$1 = text;
        this.f$2 = list;
        this.f$3 = spinner;
        this.f$4 = array;
        this.f$5 = secondSpinner;
        this.f$6 = thirdSpinner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every click forwards the captured values plus the dialog and button index to the
        // MainActivity new-map dialog handler.
        this.f$0._lambda$showNewMapDialog$43$org_welvavio_mobile_activities_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface, i);
    }
}
