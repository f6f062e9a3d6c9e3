/*
 * Builds OpenMapOptionsService instances for dependency injection from four providers. The static
 * create method wraps the providers in a factory. Each get() call takes one value from every
 * provider and passes them, in constructor order, to newInstance. The factory keeps no service
 * instance, so a single shared instance depends on scoping outside this class.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.mapobject.ImporterExporter;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

public final class OpenMapOptionsService_Factory implements Factory<OpenMapOptionsService> {
  /**
   * Queried again on every get() call rather than once at construction.
   */
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<CollaborativeMapService> collaborativeMapServiceProvider;

  private final Provider<ImporterExporter> importerExporterProvider;

  public OpenMapOptionsService_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<ImporterExporter> importerExporterProvider) {
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
    this.collaborativeMapServiceProvider = collaborativeMapServiceProvider;
    this.importerExporterProvider = importerExporterProvider;
  }

  @Override
  public OpenMapOptionsService get() {
    // The arguments must stay in the same order as the OpenMapOptionsService constructor
    // parameters: dao, metrics, map service, importer/exporter.
    return newInstance(daoProvider.get(), metricsProvider.get(), collaborativeMapServiceProvider.get(), importerExporterProvider.get());
  }

  public static OpenMapOptionsService_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<ImporterExporter> importerExporterProvider) {
    return new OpenMapOptionsService_Factory(daoProvider, metricsProvider, collaborativeMapServiceProvider, importerExporterProvider);
  }

  /**
   * Builds a service directly from ready-made dependencies, without providers.
   */
  public static OpenMapOptionsService newInstance(SQLiteDAO dao, MetricReporting metrics,
      CollaborativeMapService collaborativeMapService, ImporterExporter importerExporter) {
    return new OpenMapOptionsService(dao, metrics, collaborativeMapService, importerExporter);
  }
}
