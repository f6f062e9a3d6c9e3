/*
 * Dagger module that swaps in the mobile implementations of four shared types: imagery handling,
 * collaborative-map handling, downstream settings and server info. Each is a @Singleton alias, so
 * consumers in one component share a single instance of each mobile class.
 */
package org.welvavio;

import dagger.Binds;

import javax.inject.Singleton;

import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.admin.MobileCollaborativeMapRequestHandler;
import org.welvavio.common.admin.MobileServerInfo;
import org.welvavio.common.imaging.ImageryHandler;
import org.welvavio.common.imaging.MobileImageryHandler;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.DownstreamSettingsProvider;

@dagger.Module
public interface MobileModule {
    @Binds
    @Singleton
    ImageryHandler bindImageryHandler(MobileImageryHandler mobileImageryHandler);

    /**
     * The map routes registered by DownstreamLazyComponentInitializer reach
     * MobileCollaborativeMapRequestHandler through this binding.
     */
    @Binds
    @Singleton
    CollaborativeMapRequestHandler bindCollaborativeMapRequestHandler(MobileCollaborativeMapRequestHandler mobileCollaborativeMapRequestHandler);

    @Binds
    @Singleton
    DownstreamSettingsProvider bindSettingsProvider(MobileSettingsProvider mobileSettingsProvider);

    @Binds @Singleton
    DownstreamServerInfo bindServerInfo(MobileServerInfo serverInfo);
}
