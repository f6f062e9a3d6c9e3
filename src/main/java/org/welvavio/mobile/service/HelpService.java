package org.welvavio.mobile.service;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;

/**
 * Service of the help screen; it offers nothing beyond the common service ground yet.
 */
@Singleton
public class HelpService extends BaseService {
    private final MobileSettingsProvider settingsProvider;

    @Inject
    public HelpService(MobileSettingsProvider settingsProvider, SQLiteDAO dao, MetricReporting metrics) {
        super(dao, metrics);
        this.settingsProvider = settingsProvider;
    }
}
