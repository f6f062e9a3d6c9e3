/*
 * Supplies ImporterExporter for dependency injection. get reads a map-object service and a
 * GPXProvider from their providers afresh on each call.
 */
package org.welvavio.common.mapobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.gpx.GPXProvider;

public final class ImporterExporter_Factory implements Factory<ImporterExporter> {
  /**
   * The raw MapObjectService type matches the raw parameter of the ImporterExporter constructor.
   */
  private final Provider<MapObjectService> mapObjectServiceProvider;

  private final Provider<GPXProvider> gpxProvider;

  public ImporterExporter_Factory(Provider<MapObjectService> mapObjectServiceProvider,
      Provider<GPXProvider> gpxProvider) {
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.gpxProvider = gpxProvider;
  }

  @Override
  public ImporterExporter get() {
    return newInstance(mapObjectServiceProvider.get(), gpxProvider.get());
  }

  public static ImporterExporter_Factory create(Provider<MapObjectService> mapObjectServiceProvider,
      Provider<GPXProvider> gpxProvider) {
    return new ImporterExporter_Factory(mapObjectServiceProvider, gpxProvider);
  }

  public static ImporterExporter newInstance(MapObjectService mapObjectService,
      GPXProvider gpxProvider) {
    return new ImporterExporter(mapObjectService, gpxProvider);
  }
}
