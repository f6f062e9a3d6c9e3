/*
 * Forces one line with an end ellipsis on both the closed row and each drop-down row.
 */
package org.welvavio.mobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Text options shown on one line each, cut with an ellipsis when too long.
 */
public class SingleLineAdapter extends ArrayAdapter<String> {
    /**
     * Kept so the text view can be found again in each row view.
     */
    private final int textViewResourceId;

    public SingleLineAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return singleLine(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return singleLine(super.getDropDownView(position, convertView, parent));
    }

    private View singleLine(View view) {
        View text = view.findViewById(textViewResourceId);
        // Used when the row layout is itself the text view.
        if (text == null && view instanceof TextView) text = view;
        if (text instanceof TextView) {
            ((TextView) text).setSingleLine(true);
            ((TextView) text).setEllipsize(android.text.TextUtils.TruncateAt.END);
        }
        return view;
    }
}
