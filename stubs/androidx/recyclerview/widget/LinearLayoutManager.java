// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: a vertical list layout; its
// scrolling calls move the RecyclerView's inner list.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int orientation;
    private final boolean reverseLayout;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // A horizontal orientation throws here, where androidx lays rows out sideways.
        // reverseLayout is stored but does not reverse the rows.
        if (orientation != VERTICAL) throw new UnsupportedOperationException("Only vertical lists are supported");
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean getReverseLayout() {
        return reverseLayout;
    }

    /** Puts the row at this position offset pixels below the top of the list. */
    public void scrollToPositionWithOffset(int position, int offset) {
        if (recyclerView != null) recyclerView.rows.setSelectionFromTop(position, offset);
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView == null || recyclerView.getAdapter() == null ? RecyclerView.NO_POSITION
                : recyclerView.rows.getFirstVisiblePosition();
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null || recyclerView.getAdapter() == null ? RecyclerView.NO_POSITION
                : recyclerView.rows.getLastVisiblePosition();
    }
}
