/*
 * Dagger factory for the metrics binding. create gives one static factory held in a holder class,
 * and get returns AndroidModule.metricsProvider's result, which is
 * AndroidMetricReportingProvider.getInstance called with ContextModule's application context. A
 * null result makes the null check throw.
 */
package org.welvavio.mobile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.AndroidMetricReportingProvider;

public final class AndroidModule_MetricsProviderFactory implements Factory<AndroidMetricReportingProvider> {
  @Override
  public AndroidMetricReportingProvider get() {
    return metricsProvider();
  }

  public static AndroidModule_MetricsProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AndroidMetricReportingProvider metricsProvider() {
    return Preconditions.checkNotNullFromProvides(AndroidModule.metricsProvider());
  }

  private static final class InstanceHolder {
    private static final AndroidModule_MetricsProviderFactory INSTANCE = new AndroidModule_MetricsProviderFactory();
  }
}
