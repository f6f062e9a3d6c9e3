/*
 * Shows each AppMenuItem's own text in the platform one-line row and greys out rows that isEnabled
 * rejects.
 */
package org.welvavio.mobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.welvavio.mobile.model.AppMenuItem;

/**
 * A dialog list of menu items: each row shows the item's text; separators and disabled items
 * can't be picked.
 */
public class AppMenuItemAdapter extends ArrayAdapter<AppMenuItem> {

    public AppMenuItemAdapter(Context context, List<AppMenuItem> items) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        AppMenuItem item = getItem(position);
        // Overrides the toString text that ArrayAdapter would put in the row by default.
        view.setText(item.getText());
        view.setEnabled(isEnabled(position));
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row; that is what stops separators
        // and disabled items from being picked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        AppMenuItem item = getItem(position);
        return !item.isSeparator() && item.isEnabled();
    }
}
