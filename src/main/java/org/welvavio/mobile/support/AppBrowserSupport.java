/*
 * Opens a URL inside the app as a Custom Tab whose colors come from the current theme. If that
 * fails, it tries any app that handles a plain view intent, and finally shows a message dialog
 * when nothing can open the URL.
 */
package org.welvavio.mobile.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.drawable.DrawableCompat;

import org.welvavio.mobile.DrawableBitmapFactory;
import org.welvavio.mobile.R;
import org.welvavio.mobile.ThemeUtils;

public class AppBrowserSupport {

  private final Context context;

  public AppBrowserSupport(Context context) {
    this.context = context;
  }

  /**
   * The toolbar and secondary toolbar both take the theme's colorPrimary, and the navigation bar
   * colors come from the theme's own attributes. The close button is the back-arrow drawable
   * tinted white and turned into a bitmap.
   */
  public void launchInApp(String urlString) {
    Uri url = Uri.parse(urlString);

    try {
      Drawable icon = DrawableCompat.wrap(context.getDrawable(R.drawable.ic_nav_back));
      icon.setTint(context.getResources().getColor(android.R.color.white));

      CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
              .setToolbarColor(ThemeUtils.getThemeColor(context, R.attr.colorPrimary))
              .setSecondaryToolbarColor(ThemeUtils.getThemeColor(context, R.attr.colorPrimary))
              .setNavigationBarColor(ThemeUtils.getThemeColor(context, android.R.attr.navigationBarColor))
              .setNavigationBarDividerColor(ThemeUtils.getThemeColor(context, android.R.attr.navigationBarDividerColor))
              .build();
      CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder()
              .setDefaultColorSchemeParams(params)
              .setShowTitle(true)
              .setCloseButtonIcon(DrawableBitmapFactory.bitmapFromDrawable(icon))
              .setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
              .setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right)
              .build();
      tabsIntent.launchUrl(context, url);
    } catch (ActivityNotFoundException e) {
      try {
        // default browser
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        context.startActivity(intent);
      } catch (ActivityNotFoundException e2) {
        new AlertDialog.Builder(context)
                .setMessage("Could not start a web browser.")
                .show();
      }
    }
  }

}
