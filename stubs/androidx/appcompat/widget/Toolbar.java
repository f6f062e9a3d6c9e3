// Stand-in for androidx.appcompat.widget.Toolbar: the platform android.widget.Toolbar (its action
// menu item views carry their menu item ids, so findViewById(itemId) finds them). Used as the
// support action bar it needs a theme without a window action bar (a NoActionBar theme).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /** The same callback as the platform's, so either kind can be passed to setOnMenuItemClickListener. */
    public interface OnMenuItemClickListener extends android.widget.Toolbar.OnMenuItemClickListener {
    }

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
