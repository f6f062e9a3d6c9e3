/*
 * Factory for MetricReporting. Every get() calls the module's metricReporting(), which returns a
 * new reporter that drops all reports, and the result is checked for null first.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.MetricReporting;

public final class MobileTestModule_MetricReportingFactory implements Factory<MetricReporting> {
  @Override
  public MetricReporting get() {
    return metricReporting();
  }

  public static MobileTestModule_MetricReportingFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MetricReporting metricReporting() {
    // Throws NullPointerException only if the module returns null; the no-op reporter always
    // passes.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.metricReporting());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_MetricReportingFactory INSTANCE = new MobileTestModule_MetricReportingFactory();
  }
}
