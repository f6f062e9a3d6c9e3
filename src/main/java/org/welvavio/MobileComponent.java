/*
 * Extends DownstreamComponent with accessors for mobile-only objects. These include the
 * downloader, local file and tile providers, settings, network information, the mobile request
 * handlers, and a group of mobile services covering accounts, folders, media, GPS, help and app
 * settings. It carries no @Component annotation here, so it only adds to the contract that an
 * implementing component must fulfil.
 */
package org.welvavio;

import org.welvavio.common.admin.MobileCollaborativeMapRequestHandler;
import org.welvavio.common.admin.MobileRequestHandler;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.compatibility.LocalFileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.MobileLocalTileProvider;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.service.AccountObjectsService;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.service.AppService;
import org.welvavio.mobile.service.FolderItemService;
import org.welvavio.mobile.service.GpsService;
import org.welvavio.mobile.service.HelpService;
import org.welvavio.mobile.service.MediaService;
import org.welvavio.mobile.service.OpenMapOptionsService;
import org.welvavio.mobile.service.SettingsService;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.NetworkInformation;

/**
 * All DownstreamComponent accessors remain available alongside those declared here.
 */
public interface MobileComponent extends DownstreamComponent {
    DownloaderClient downloader();

    // Compatibility layer objects

    LocalFileProvider fileProvider();
    /**
     * MobileModule binds DownstreamSettingsProvider to this class.
     */
    MobileSettingsProvider mobileSettingsProvider();
    MobileRequestHandler mobileRequestHandler();
    /**
     * MobileModule binds CollaborativeMapRequestHandler to this class.
     */
    MobileCollaborativeMapRequestHandler mobileCollaborativeMapRequestHandler();
    NetworkInformation networkInformationProvider();
    /**
     * Redeclared with the same return type as the inherited accessor, so callers see no change.
     */
    @Override
    DownstreamBackendMediaService backendMediaService();
    MobileLocalTileProvider localTileProvider();
    /**
     * Redeclared with the same return type as in DownstreamComponent.
     */
    @Override
    MetricReporting metricReporting();

    // Various services

    AccountService accountService();

    OpenMapOptionsService openMapOptionsService();

    AccountObjectsService accountObjectsService();

    FolderItemService folderItemService();

    AppService appService();

    SettingsService settingsService();

    HelpService helpService();

    MediaService mediaService();

    GpsService gpsService();

}
