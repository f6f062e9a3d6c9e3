/*
 * Dagger factory for LayerAttributionService: get resolves a LayerProvider from the stored
 * Provider on each call and hands it to newInstance, which calls the constructor, so every get
 * builds a new service.
 */
package org.welvavio.base.mapping;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LayerAttributionService_Factory implements Factory<LayerAttributionService> {
  private final Provider<LayerProvider> layerProvider;

  public LayerAttributionService_Factory(Provider<LayerProvider> layerProvider) {
    this.layerProvider = layerProvider;
  }

  @Override
  public LayerAttributionService get() {
    return newInstance(layerProvider.get());
  }

  public static LayerAttributionService_Factory create(Provider<LayerProvider> layerProvider) {
    return new LayerAttributionService_Factory(layerProvider);
  }

  public static LayerAttributionService newInstance(LayerProvider layerProvider) {
    return new LayerAttributionService(layerProvider);
  }
}
