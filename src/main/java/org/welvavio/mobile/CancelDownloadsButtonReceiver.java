package org.welvavio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The downloads notification's Cancel button: empties the download queue and stops the current
 * download.
 */
public class CancelDownloadsButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((CTApplication) context.getApplicationContext()).boot().injector.downloader().cancel();
    }
}
