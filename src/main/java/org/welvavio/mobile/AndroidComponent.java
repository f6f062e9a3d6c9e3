package org.welvavio.mobile;

import dagger.Component;

import javax.inject.Singleton;

import org.welvavio.DownstreamModule;
import org.welvavio.MobileComponent;
import org.welvavio.MobileModule;

/**
 * The app's object graph (DaggerAndroidComponent), built once by MobileApp.
 */
@Component(modules = {ContextModule.class, AndroidModule.class, MobileModule.class, DownstreamModule.class})
@Singleton
public interface AndroidComponent extends MobileComponent {
}
