// Stand-in for androidx.appcompat.content.res.AppCompatResources: loads drawables and colour
// state lists through the context's theme. Resource id 0 (what getIdentifier returns for an
// unknown name) gives null instead of throwing.
package androidx.appcompat.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {
    private AppCompatResources() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        if (resId == 0) return null;
        return context.getDrawable(resId);
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (resId == 0) return null;
        return context.getColorStateList(resId);
    }
}
