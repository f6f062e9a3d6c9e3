package org.welvavio.mobile.support;

import androidx.appcompat.app.AppCompatActivity;

import org.welvavio.compatibility.MetricReporting;
import org.welvavio.mobile.service.AccountObjectsService;

/**
 * The sync support under the name the screens import; the work is done by
 * activities.SyncSupport.
 */
public class SyncSupport extends org.welvavio.mobile.activities.SyncSupport {
    public SyncSupport(AppCompatActivity activity, ActivitySupport activitySupport, AccountObjectsService accountObjectsService, MetricReporting metrics) {
        super(activity, activitySupport, accountObjectsService, metrics);
    }
}
