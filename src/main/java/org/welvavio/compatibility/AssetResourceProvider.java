package org.welvavio.compatibility;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resources from the app's assets folder ("map.jsp", "/all.js", "icons/point.svg"); a missing one
 * answers null. Strings and bytes are read from the stream as CPResourceProvider reads them.
 */
@Singleton
public class AssetResourceProvider extends CPResourceProvider {
	private final AssetManager assets;

	@Inject
	public AssetResourceProvider(Context context) {
		this.assets = context.getAssets();
	}

	@Override
	public InputStream getStream(String resourceName) {
		try {
			return assets.open(resourceName.startsWith("/") ? resourceName.substring(1) : resourceName);
		} catch (IOException e) {
			return null;
		}
	}
}
