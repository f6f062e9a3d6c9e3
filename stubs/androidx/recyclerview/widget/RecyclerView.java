// Stand-in for androidx.recyclerview.widget.RecyclerView: a FrameLayout holding a ListView that
// shows the adapter's rows. Rows are created with onCreateViewHolder (the RecyclerView as parent)
// and bound with onBindViewHolder as they scroll into view, reusing holders of the same view type;
// any notify* call rebinds the visible rows. Padding and clipToPadding go to the inner list so
// rows scroll under the padding. Only vertical LinearLayoutManager layouts; no item animations.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 0;

    final ListView rows;
    private Adapter<?> adapter;
    private RowsAdapter rowsAdapter;
    private LayoutManager layoutManager;
    private ItemAnimator itemAnimator;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = new ListView(context);
        rows.setDivider(null);
        rows.setDividerHeight(0);
        rows.setSelector(new ColorDrawable(Color.TRANSPARENT));
        rows.setItemsCanFocus(true);
        rows.setClipToPadding(getClipToPadding());
        rows.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        super.setPadding(0, 0, 0, 0);
        addView(rows, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // After construction, padding lands on the inner list, so getPaddingTop and the like on
        // this view read 0, unlike androidx.
        if (rows == null) super.setPadding(left, top, right, bottom);
        else rows.setPadding(left, top, right, bottom);
    }

    @Override
    public void setClipToPadding(boolean clipToPadding) {
        super.setClipToPadding(clipToPadding);
        if (rows != null) rows.setClipToPadding(clipToPadding);
    }

    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(rowsAdapter.observer);
            adapter.onDetachedFromRecyclerView(this);
        }
        adapter = newAdapter;
        rowsAdapter = newAdapter == null ? null : new RowsAdapter(newAdapter);
        if (newAdapter != null) {
            newAdapter.registerAdapterDataObserver(rowsAdapter.observer);
            newAdapter.onAttachedToRecyclerView(this);
        }
        rows.setAdapter(rowsAdapter);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) layoutManager.recyclerView = null;
        layoutManager = layout;
        if (layout != null) layout.recyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    /**
     * Does nothing here. androidx uses it to skip relayout of the list itself when item changes
     * arrive.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Puts the row at the top of the list through ListView.setSelection, even when it is already
     * visible. androidx scrolls only as far as needed to bring it on screen.
     */
    public void scrollToPosition(int position) {
        rows.setSelection(position);
    }

    public void smoothScrollToPosition(int position) {
        rows.smoothScrollToPosition(position);
    }

    /** The holder bound at this adapter position if its row is on screen, else null. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (rowsAdapter == null) return null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewHolder holder = rowsAdapter.holders.get(rows.getChildAt(i));
            if (holder != null && holder.position == position) return holder;
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        return rowsAdapter == null ? null : rowsAdapter.holders.get(child);
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.position;
    }

    /** Bridges the RecyclerView adapter to the inner ListView. */
    private final class RowsAdapter extends BaseAdapter {
        final Adapter<ViewHolder> source;
        final Map<View, ViewHolder> holders = new WeakHashMap<>();
        final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyDataSetChanged();
            }

            // Each range event rebinds every visible row, as onChanged does. androidx updates only
            // the affected rows and animates them.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        };

        @SuppressWarnings("unchecked")
        RowsAdapter(Adapter<?> source) {
            this.source = (Adapter<ViewHolder>) source;
        }

        @Override
        public int getCount() {
            return source.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return source.hasStableIds() ? source.getItemId(position) : position;
        }

        @Override
        public boolean hasStableIds() {
            return source.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = source.getItemViewType(position);
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder != null) source.onViewRecycled(holder);
            if (holder == null || holder.itemViewType != type) {
                holder = source.onCreateViewHolder(RecyclerView.this, type);
                holder.itemViewType = type;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            holder.itemId = source.hasStableIds() ? source.getItemId(position) : NO_ID;
            holder.boundAdapter = source;
            // Payloads passed to notifyItemChanged are dropped and the bind always gets an empty
            // list. androidx passes the collected payloads so a row can be partly rebound.
            source.onBindViewHolder(holder, position, Collections.emptyList());
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            stableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return stableIds;
        }

        public void onViewRecycled(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (!observers.contains(observer)) observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final boolean hasObservers() {
            return !observers.isEmpty();
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount, null);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeChanged(positionStart, itemCount, payload);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeInserted(positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeRemoved(positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        long itemId = NO_ID;
        Adapter<?> boundAdapter;
        private boolean recyclable = true;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /**
         * All the position getters give the position from the last bind. androidx accounts for
         * pending updates and gives NO_POSITION for a removed item.
         */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }

        public final int getAbsoluteAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }

        public final int getItemViewType() {
            return itemViewType;
        }

        public final long getItemId() {
            return itemId;
        }

        public final Adapter<?> getBindingAdapter() {
            return boundAdapter;
        }

        /**
         * The flag is only stored: the row bridge reuses holders whatever it says, unlike
         * androidx, which keeps non-recyclable holders out of the pool.
         */
        public final void setIsRecyclable(boolean recyclable) {
            this.recyclable = recyclable;
        }

        public final boolean isRecyclable() {
            return recyclable;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{position=" + position + ", type=" + itemViewType + "}";
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void scrollToPosition(int position) {
            if (recyclerView != null) recyclerView.scrollToPosition(position);
        }

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }

    /** Kept only so callers can set or clear it; rows change without animation. */
    public abstract static class ItemAnimator {
    }
}
