// Stand-in for androidx.drawerlayout.widget.DrawerLayout: a FrameLayout whose children with a
// horizontal layout_gravity (start/end/left/right) are drawers. A closed drawer is INVISIBLE (still
// measured, not drawn or touchable); opening one shows it over a dimmed content area (drawers are
// declared after the content, as in the real layout), tapping the
// dimmed area closes it, and listeners hear each opening and closing. No drag gestures.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int LOCK_MODE_UNLOCKED = 0;
    /**
     * These are only lock mode constants: this stub has no way to set a lock mode, so drawers
     * never lock.
     */
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private static final int SCRIM_COLOR = 0x99000000;

    private final List<DrawerListener> listeners = new ArrayList<>();
    private final List<View> openDrawers = new ArrayList<>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public abstract static class SimpleDrawerListener implements DrawerListener {
        @Override public void onDrawerSlide(View drawerView, float slideOffset) { }
        @Override public void onDrawerOpened(View drawerView) { }
        @Override public void onDrawerClosed(View drawerView) { }
        @Override public void onDrawerStateChanged(int newState) { }
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeDrawerListener(DrawerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child) && !openDrawers.contains(child)) child.setVisibility(INVISIBLE);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        openDrawers.remove(child);
    }

    public boolean isDrawerView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) return false;
        int gravity = ((FrameLayout.LayoutParams) params).gravity;
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) return false;
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT;
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isDrawerView(child)) continue;
            int g = Gravity.getAbsoluteGravity(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
            if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == wanted) return child;
        }
        return null;
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        return drawer;
    }

    public void openDrawer(int gravity) {
        openDrawer(requireDrawer(gravity));
    }

    /**
     * The animate flag is ignored and the drawer opens at once, whereas androidx slides it in when
     * the flag is true.
     */
    public void openDrawer(int gravity, boolean animate) {
        openDrawer(gravity);
    }

    public void openDrawer(View drawerView) {
        if (!isDrawerView(drawerView)) throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        if (openDrawers.contains(drawerView)) return;
        openDrawers.add(drawerView);
        drawerView.setVisibility(VISIBLE);
        invalidate();
        // Listeners get the whole open sequence synchronously, with a single slide offset of 1.
        // androidx reports settling and a run of offsets across the animation, and reports opened
        // when it ends.
        for (DrawerListener l : new ArrayList<>(listeners)) {
            l.onDrawerStateChanged(STATE_SETTLING);
            l.onDrawerSlide(drawerView, 1f);
            l.onDrawerOpened(drawerView);
            l.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void openDrawer(View drawerView, boolean animate) {
        openDrawer(drawerView);
    }

    public void closeDrawer(int gravity) {
        closeDrawer(requireDrawer(gravity));
    }

    public void closeDrawer(int gravity, boolean animate) {
        closeDrawer(gravity);
    }

    public void closeDrawer(View drawerView) {
        if (!isDrawerView(drawerView)) throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        if (!openDrawers.remove(drawerView)) return;
        drawerView.setVisibility(INVISIBLE);
        invalidate();
        for (DrawerListener l : new ArrayList<>(listeners)) {
            l.onDrawerStateChanged(STATE_SETTLING);
            l.onDrawerSlide(drawerView, 0f);
            l.onDrawerClosed(drawerView);
            l.onDrawerStateChanged(STATE_IDLE);
        }
    }

    public void closeDrawer(View drawerView, boolean animate) {
        closeDrawer(drawerView);
    }

    public void closeDrawers() {
        for (View drawer : new ArrayList<>(openDrawers)) closeDrawer(drawer);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && openDrawers.contains(drawer);
    }

    public boolean isDrawerOpen(View drawer) {
        return openDrawers.contains(drawer);
    }

    /**
     * Visible is the same as open here, because nothing slides. In androidx a drawer is also
     * visible while any part of it is on screen mid-animation.
     */
    public boolean isDrawerVisible(int gravity) {
        return isDrawerOpen(gravity);
    }

    public boolean isDrawerVisible(View drawer) {
        return isDrawerOpen(drawer);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!openDrawers.isEmpty() && !isDrawerView(child)) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(SCRIM_COLOR);
            canvas.restore();
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!openDrawers.isEmpty() && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !insideOpenDrawer(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!openDrawers.isEmpty()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && !insideOpenDrawer(ev)) closeDrawers();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean insideOpenDrawer(MotionEvent ev) {
        for (View drawer : openDrawers) {
            if (ev.getX() >= drawer.getLeft() && ev.getX() < drawer.getRight()
                    && ev.getY() >= drawer.getTop() && ev.getY() < drawer.getBottom()) return true;
        }
        return false;
    }
}
