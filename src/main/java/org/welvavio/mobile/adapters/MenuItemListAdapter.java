/*
 * The host fills the drawer with submitList, which replaces the list and redraws every row, and
 * supplies the listener and insets. Each bind then styles one TextView from its MenuItem. Only
 * enabled items without a sub-menu get a click handler.
 */
package org.welvavio.mobile.adapters;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the main navigation drawer, one per menu item: items with a sub-menu are headings,
 * disabled items are greyed out and can't be clicked. Rows are padded by the safe insets.
 */
public class MenuItemListAdapter extends RecyclerView.Adapter<MenuItemListAdapter.Holder> {

    public interface MenuItemClickListener {
        void onMenuItemClick(int index, MenuItem item);
    }

    private final List<MenuItem> items = new ArrayList<>();
    /**
     * Zero until setSafeInsets is called. That setter does not notify the adapter, so new insets
     * reach only rows bound afterwards.
     */
    private Insets safeInsets = Insets.of(0, 0, 0, 0);
    private MenuItemClickListener listener;

    public void setSafeInsets(Insets insets) {
        this.safeInsets = insets;
    }

    public void setMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    public void submitList(List<MenuItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are plain TextViews built in code; the item icon is drawn as a left compound
        // drawable.
        TextView view = new TextView(parent.getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setCompoundDrawablePadding(24);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MenuItem item = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(item.getTitle());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        view.setTypeface(null, item.hasSubMenu() ? Typeface.BOLD : Typeface.NORMAL);
        // Left padding is the safe inset plus 32 px; for example, a 48 px inset gives 80.
        view.setPadding(safeInsets.left + 32, 24, 32, 24);
        boolean clickable = item.isEnabled() && !item.hasSubMenu();
        view.setEnabled(item.isEnabled());
        view.setAlpha(item.isEnabled() ? 1f : 0.5f);
        // Non-clickable rows get a null listener, so a recycled view cannot keep an earlier row's
        // handler.
        view.setOnClickListener(clickable ? v -> {
            // The position is read at click time because rows can move after binding; the item is
            // the one captured at bind.
            if (listener != null) listener.onMenuItemClick(holder.getAdapterPosition(), item);
        } : null);
        view.setClickable(clickable);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
