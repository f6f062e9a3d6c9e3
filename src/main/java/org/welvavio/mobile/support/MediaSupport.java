package org.welvavio.mobile.support;

import android.content.Context;

import androidx.activity.result.ActivityResultCaller;

import org.welvavio.compatibility.MetricReporting;
import org.welvavio.mobile.service.MediaService;

/**
 * The media capture support under the name the screens import; the work is done by
 * activities.MediaSupport.
 */
public class MediaSupport extends org.welvavio.mobile.activities.MediaSupport {
    public MediaSupport(MediaService mediaService, ActivitySupport support, Context context, ActivityResultCaller resultCaller, MetricReporting metrics) {
        super(mediaService, support, context, resultCaller, metrics);
    }
}
