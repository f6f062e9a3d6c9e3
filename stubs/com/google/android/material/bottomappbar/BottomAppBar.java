// Stand-in for com.google.android.material.bottomappbar.BottomAppBar: a toolbar (the appcompat
// Toolbar stand-in) whose menu can be swapped with replaceMenu.
package com.google.android.material.bottomappbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class BottomAppBar extends Toolbar {
    public BottomAppBar(Context context) {
        super(context);
    }

    public BottomAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomAppBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Clears the current menu and inflates the given one in its place. */
    public void replaceMenu(int newMenu) {
        getMenu().clear();
        inflateMenu(newMenu);
    }
}
