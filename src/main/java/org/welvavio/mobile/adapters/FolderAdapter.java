/*
 * Gives the base adapter only the labels while keeping the full rows, so drop-down entries can be
 * indented by depth and the closed spinner shows the plain label.
 */
package org.welvavio.mobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Folder choices for a spinner; rows are {folder id, label, depth}, and each label is indented by
 * its depth so the tree shows in the drop-down.
 */
public class FolderAdapter extends ArrayAdapter<String> {
    private final String[][] rows;

    public FolderAdapter(Context context, int resource, int textViewResourceId, String[][] rows) {
        super(context, resource, textViewResourceId, ArrayAdapterUtils.extractText(rows));
        this.rows = rows;
    }

    public FolderAdapter(Context context, int resource, String[][] rows) {
        this(context, resource, android.R.id.text1, rows);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        View text = view.findViewById(android.R.id.text1);
        // A row layout without text1 is taken to be the text view itself.
        if (text == null) text = view;
        if (text instanceof TextView) {
            ((TextView) text).setText(indent(position) + rows[position][1]);
        }
        return view;
    }

    private String indent(int position) {
        int depth = 0;
        // The depth column is optional: missing, null or non-numeric means no indent. For example,
        // "2" gives eight spaces. A negative depth also gives none, because the loop never runs.
        if (rows[position].length > 2 && rows[position][2] != null) {
            try {
                depth = Integer.parseInt(rows[position][2]);
            } catch (NumberFormatException e) {
                depth = 0;
            }
        }
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) indent.append("    ");
        return indent.toString();
    }
}
