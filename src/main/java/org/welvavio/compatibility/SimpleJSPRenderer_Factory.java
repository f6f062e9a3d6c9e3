/*
 * Builds SimpleJSPRenderer instances for dependency injection. The two providers are held from
 * construction; get asks each of them for an instance and passes both to newInstance, which calls
 * the renderer's constructor. The static create is the way to obtain a factory, and newInstance
 * builds a renderer from instances that are already at hand.
 */
package org.welvavio.compatibility;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.admin.ServerInfo;

public final class SimpleJSPRenderer_Factory implements Factory<SimpleJSPRenderer> {
  private final Provider<ResourceProvider> resourceProvider;

  private final Provider<ServerInfo> serverInfoProvider;

  public SimpleJSPRenderer_Factory(Provider<ResourceProvider> resourceProvider,
      Provider<ServerInfo> serverInfoProvider) {
    this.resourceProvider = resourceProvider;
    this.serverInfoProvider = serverInfoProvider;
  }

  @Override
  public SimpleJSPRenderer get() {
    // Both providers are asked again on each call, and a new renderer is built every time; the
    // factory keeps no instance.
    return newInstance(resourceProvider.get(), serverInfoProvider.get());
  }

  public static SimpleJSPRenderer_Factory create(Provider<ResourceProvider> resourceProvider,
      Provider<ServerInfo> serverInfoProvider) {
    return new SimpleJSPRenderer_Factory(resourceProvider, serverInfoProvider);
  }

  public static SimpleJSPRenderer newInstance(ResourceProvider resourceProvider,
      ServerInfo serverInfo) {
    return new SimpleJSPRenderer(resourceProvider, serverInfo);
  }
}
