/*
 * Creates RequestDispatcher objects for Dagger. The constructor keeps the four providers, and
 * get() draws one value from each per call and passes them through newInstance to the dispatcher's
 * constructor in its parameter order. The factory holds no instance, so repeated get() calls here
 * each yield a separate dispatcher.
 */
package org.welvavio.common.dispatch;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.admin.AdminService;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SimpleJSPRenderer;

public final class RequestDispatcher_Factory implements Factory<RequestDispatcher> {
  private final Provider<AdminService> adminProvider;

  private final Provider<ResourceProvider> resourceProvider;

  private final Provider<IStatsd> statsdProvider;

  private final Provider<SimpleJSPRenderer> rendererProvider;

  public RequestDispatcher_Factory(Provider<AdminService> adminProvider,
      Provider<ResourceProvider> resourceProvider, Provider<IStatsd> statsdProvider,
      Provider<SimpleJSPRenderer> rendererProvider) {
    this.adminProvider = adminProvider;
    this.resourceProvider = resourceProvider;
    this.statsdProvider = statsdProvider;
    this.rendererProvider = rendererProvider;
  }

  @Override
  public RequestDispatcher get() {
    // Each call builds a fresh dispatcher whose route list starts empty, so routes registered on
    // one dispatcher are not seen by another.
    return newInstance(adminProvider.get(), resourceProvider.get(), statsdProvider.get(), rendererProvider.get());
  }

  public static RequestDispatcher_Factory create(Provider<AdminService> adminProvider,
      Provider<ResourceProvider> resourceProvider, Provider<IStatsd> statsdProvider,
      Provider<SimpleJSPRenderer> rendererProvider) {
    return new RequestDispatcher_Factory(adminProvider, resourceProvider, statsdProvider, rendererProvider);
  }

  /**
   * Usable without providers when the four dependencies are already at hand.
   */
  public static RequestDispatcher newInstance(AdminService admin,
      ResourceProvider resourceProvider, IStatsd statsd, SimpleJSPRenderer renderer) {
    return new RequestDispatcher(admin, resourceProvider, statsd, renderer);
  }
}
