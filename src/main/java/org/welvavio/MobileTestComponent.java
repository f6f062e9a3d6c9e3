/*
 * Dagger component that builds one @Singleton-scoped graph from MobileTestModule, MobileModule and
 * DownstreamModule and exposes every DownstreamComponent accessor.
 */
package org.welvavio;

import dagger.Component;

import javax.inject.Singleton;

import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.MetricReporting;

@Component(modules = {MobileTestModule.class, MobileModule.class, DownstreamModule.class})
@Singleton
public interface MobileTestComponent extends DownstreamComponent {
    @Override
    MapObjectService mapObjectService();

    @Override
    MetricReporting metricReporting();

}
