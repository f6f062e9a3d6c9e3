/*
 * Supplies rows for a list or spinner from its own copy of BroadcastItem entries, inflating
 * item_broadcast and filling its label and suffix text. The closed view and the drop-down rows
 * both go through one private getView, which only changes the label's text size.
 */
package org.welvavio.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.mobile.R;
import org.welvavio.mobile.viewmodel.BroadcastItem;

public class BroadcastAdapter extends BaseAdapter {
    private final Context context;
    private final List<BroadcastItem> items;

    public BroadcastAdapter(Context c, List<BroadcastItem> l) {
        context = c;
        // The list is copied, so later changes to the caller's list do not change what the adapter
        // reports.
        items = new ArrayList<BroadcastItem>(l);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BroadcastItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so two items with equal hash codes share an id.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, true);
    }

    private View getView(int pos, View view, ViewGroup parent, boolean dropDown) {
        // A recycled convertView is reused as is; a new row is inflated only when none is given,
        // without attaching it to parent.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_broadcast, parent, false);
        }
        BroadcastItem item = getItem(pos);
        TextView label = view.findViewById(R.id.broadcast_label);
        label.setText(item.label);
        // Drop-down rows get the medium device text size and the closed view the small one; it is
        // set on every bind because a reused view keeps whatever appearance it last had.
        label.setTextAppearance(context, dropDown ? android.R.style.TextAppearance_DeviceDefault_Medium : android.R.style.TextAppearance_DeviceDefault_Small);
        TextView suffix = view.findViewById(R.id.broadcast_suffix);
        suffix.setText(item.suffix);
        return view;
    }
}
