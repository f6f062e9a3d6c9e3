// Stand-in for androidx.appcompat.app.ActionBarDrawerToggle: puts a three-bar drawer indicator on
// the toolbar's navigation button, opens/closes the start drawer when it is tapped, and keeps
// the button's description (open/close string) in step with the drawer.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;
    private final BarsDrawable indicator;
    private boolean indicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this(activity, drawerLayout, null, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDescription = openDrawerContentDescRes;
        this.closeDescription = closeDrawerContentDescRes;
        this.indicator = new BarsDrawable(toolbar != null ? toolbar.getContext() : activity);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> {
                if (indicatorEnabled) toggle();
            });
        }
    }

    public void syncState() {
        boolean open = drawerLayout.isDrawerOpen(Gravity.START);
        if (indicatorEnabled) showIndicator(open);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home && indicatorEnabled) {
            toggle();
            return true;
        }
        return false;
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        if (enable == indicatorEnabled) return;
        indicatorEnabled = enable;
        if (enable) {
            showIndicator(drawerLayout.isDrawerOpen(Gravity.START));
        } else if (toolbar != null) {
            // Disabling removes the navigation icon in this stub. The library instead shows the
            // home-as-up indicator in its place.
            toolbar.setNavigationIcon(null);
        }
    }

    public boolean isDrawerIndicatorEnabled() {
        return indicatorEnabled;
    }

    private void toggle() {
        // The drawer lock mode is not checked here. The library won't open a drawer locked closed
        // or close one locked open.
        if (drawerLayout.isDrawerVisible(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void showIndicator(boolean open) {
        int description = open ? closeDescription : openDescription;
        if (toolbar != null) {
            toolbar.setNavigationIcon(indicator);
            if (description != 0) toolbar.setNavigationContentDescription(description);
        } else if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeAsUpIndicator(indicator);
            if (description != 0) activity.getActionBar().setHomeActionContentDescription(description);
        }
    }

    /**
     * Empty in this stub, so the indicator stays three bars while the drawer slides. The library's
     * toggle turns its drawer-arrow drawable toward an arrow by the slide offset.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (indicatorEnabled) showIndicator(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (indicatorEnabled) showIndicator(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** Three horizontal bars in the theme's control colour. */
    private static final class BarsDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        BarsDrawable(Context context) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
            paint.setColor(a.getColor(0, Color.BLACK));
            a.recycle();
            size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float unit = b.height() / 24f;
            float left = b.left + 3 * unit;
            float right = b.right - 3 * unit;
            for (int i = 0; i < 3; i++) {
                float top = b.top + (6 + 5 * i) * unit;
                canvas.drawRect(left, top, right, top + 2 * unit, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
