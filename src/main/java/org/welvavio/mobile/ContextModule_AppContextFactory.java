/*
 * Adapts ContextModule's appContext() to Dagger's Factory so the graph can ask for the application
 * context. get() and the static appContext() both go through the module.
 */
package org.welvavio.mobile;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Unscoped: every get() asks the module again, which always answers the same context.
 */
public final class ContextModule_AppContextFactory implements Factory<Context> {
  private final ContextModule module;

  public ContextModule_AppContextFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return appContext(module);
  }

  public static ContextModule_AppContextFactory create(ContextModule module) {
    return new ContextModule_AppContextFactory(module);
  }

  public static Context appContext(ContextModule instance) {
    // checkNotNullFromProvides throws if the module answers null, so a null context never enters
    // the graph.
    return Preconditions.checkNotNullFromProvides(instance.appContext());
  }
}
