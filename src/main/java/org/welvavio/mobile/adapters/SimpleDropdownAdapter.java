/*
 * An ArrayAdapter over SimpleOptions that dims and blocks the options marked disabled.
 */
package org.welvavio.mobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import android.widget.ArrayAdapter;

/**
 * A spinner over SimpleOptions; disabled options show greyed out and can't be chosen.
 */
public class SimpleDropdownAdapter<T> extends ArrayAdapter<SimpleOption<T>> {

    public SimpleDropdownAdapter(Context context) {
        // Starts empty; options are added later. Each row shows the option's toString, which is
        // its label.
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        view.setEnabled(isEnabled(position));
        // Dimming only changes the look; isEnabled with areAllItemsEnabled false is what blocks
        // selection.
        view.setAlpha(isEnabled(position) ? 1f : 0.5f);
        return view;
    }
}
