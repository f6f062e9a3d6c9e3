/*
 * Builds IconProvider instances for Dagger from seven providers kept since construction. Each
 * get() asks every provider for a value, in the order of IconProvider's constructor parameters,
 * and passes the results through newInstance. Nothing is cached here, so each call yields a new
 * IconProvider. Unlike IconProvider's ComponentMap constructor, which makes its own SVGProvider,
 * this path takes the SVGProvider from its provider, so it may be shared with other users of that
 * binding.
 */
package org.welvavio.common.imaging;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.ResourceProvider;

public final class IconProvider_Factory implements Factory<IconProvider> {
  private final Provider<ImageProvider> imageProviderProvider;

  private final Provider<SVGProvider> svgProviderProvider;

  private final Provider<ResourceProvider> resourceProviderProvider;

  private final Provider<ICommonDAO> daoProvider;

  private final Provider<URLRequestProvider> urlRequestProviderProvider;

  private final Provider<CacheProvider> cacheProviderProvider;

  private final Provider<BackendMediaService> backendMediaServiceProvider;

  public IconProvider_Factory(
      Provider<ImageProvider> imageProviderProvider,
      Provider<SVGProvider> svgProviderProvider,
      Provider<ResourceProvider> resourceProviderProvider,
      Provider<ICommonDAO> daoProvider,
      Provider<URLRequestProvider> urlRequestProviderProvider,
      Provider<CacheProvider> cacheProviderProvider,
      Provider<BackendMediaService> backendMediaServiceProvider) {
    this.imageProviderProvider = imageProviderProvider;
    this.svgProviderProvider = svgProviderProvider;
    this.resourceProviderProvider = resourceProviderProvider;
    this.daoProvider = daoProvider;
    this.urlRequestProviderProvider = urlRequestProviderProvider;
    this.cacheProviderProvider = cacheProviderProvider;
    this.backendMediaServiceProvider = backendMediaServiceProvider;
  }

  @Override
  public IconProvider get() {
    // All seven providers are called on each get(), so each of their bindings must be able to
    // supply a value at that point; a failure in any one of them stops the icon provider from
    // being built.
    return newInstance(
        imageProviderProvider.get(),
        svgProviderProvider.get(),
        resourceProviderProvider.get(),
        daoProvider.get(),
        urlRequestProviderProvider.get(),
        cacheProviderProvider.get(),
        backendMediaServiceProvider.get());
  }

  /**
   * Takes the same seven providers as the constructor and only wraps them; no provider is read
   * until get() runs.
   */
  public static IconProvider_Factory create(
      Provider<ImageProvider> imageProviderProvider,
      Provider<SVGProvider> svgProviderProvider,
      Provider<ResourceProvider> resourceProviderProvider,
      Provider<ICommonDAO> daoProvider,
      Provider<URLRequestProvider> urlRequestProviderProvider,
      Provider<CacheProvider> cacheProviderProvider,
      Provider<BackendMediaService> backendMediaServiceProvider) {
    return new IconProvider_Factory(
        imageProviderProvider,
        svgProviderProvider,
        resourceProviderProvider,
        daoProvider,
        urlRequestProviderProvider,
        cacheProviderProvider,
        backendMediaServiceProvider);
  }

  /**
   * Forwards its arguments unchanged to IconProvider's constructor. A null cache therefore makes
   * getIcon skip caching, and a null media service makes it return null for media icons.
   */
  public static IconProvider newInstance(
      ImageProvider imageProvider,
      SVGProvider svgProvider,
      ResourceProvider resourceProvider,
      ICommonDAO dao,
      URLRequestProvider urlRequestProvider,
      CacheProvider cacheProvider,
      BackendMediaService backendMediaService) {
    return new IconProvider(
        imageProvider,
        svgProvider,
        resourceProvider,
        dao,
        urlRequestProvider,
        cacheProvider,
        backendMediaService);
  }
}
