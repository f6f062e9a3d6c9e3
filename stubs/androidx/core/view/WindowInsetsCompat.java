// Stand-in for androidx.core.view.WindowInsetsCompat: wraps the platform WindowInsets; the Type
// masks are the platform WindowInsets.Type ones.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    /**
     * The view is ignored here, while androidx uses it to copy the root view's insets into the
     * result.
     */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        return new WindowInsetsCompat(insets);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    public Insets getInsetsIgnoringVisibility(int typeMask) {
        return Insets.toCompatInsets(insets.getInsetsIgnoringVisibility(typeMask));
    }

    public boolean isVisible(int typeMask) {
        return insets.isVisible(typeMask);
    }

    public boolean isConsumed() {
        return insets.isConsumed();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WindowInsetsCompat && insets.equals(((WindowInsetsCompat) o).insets);
    }

    @Override
    public int hashCode() {
        return insets.hashCode();
    }

    public static final class Type {
        private Type() {
        }

        public static int statusBars() {
            return WindowInsets.Type.statusBars();
        }

        public static int navigationBars() {
            return WindowInsets.Type.navigationBars();
        }

        public static int captionBar() {
            return WindowInsets.Type.captionBar();
        }

        public static int ime() {
            return WindowInsets.Type.ime();
        }

        public static int systemGestures() {
            return WindowInsets.Type.systemGestures();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }

    public static final class Builder {
        private final WindowInsets.Builder builder;

        public Builder() {
            builder = new WindowInsets.Builder();
        }

        public Builder(WindowInsetsCompat insets) {
            builder = new WindowInsets.Builder(insets.toWindowInsets());
        }

        public Builder setInsets(int typeMask, Insets insets) {
            builder.setInsets(typeMask, insets.toPlatformInsets());
            return this;
        }

        public Builder setVisible(int typeMask, boolean visible) {
            builder.setVisible(typeMask, visible);
            return this;
        }

        public WindowInsetsCompat build() {
            return new WindowInsetsCompat(builder.build());
        }
    }
}
