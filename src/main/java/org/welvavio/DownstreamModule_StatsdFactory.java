/*
 * Dagger factory for the IStatsd binding. Both get() and statsd() call DownstreamModule.statsd().
 * create() returns one shared factory from a holder class.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.IStatsd;

public final class DownstreamModule_StatsdFactory implements Factory<IStatsd> {
  @Override
  public IStatsd get() {
    return statsd();
  }

  public static DownstreamModule_StatsdFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static IStatsd statsd() {
    // Fails if the @Provides method returns null, so a null IStatsd never enters the graph.
    return Preconditions.checkNotNullFromProvides(DownstreamModule.statsd());
  }

  private static final class InstanceHolder {
    private static final DownstreamModule_StatsdFactory INSTANCE = new DownstreamModule_StatsdFactory();
  }
}
