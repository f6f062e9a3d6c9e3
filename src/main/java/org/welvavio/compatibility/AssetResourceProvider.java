package org.welvavio.compatibility;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

/**
 * Resources from the app's assets folder ("map.jsp", "/all.js", "icons/point.svg"); a missing one
 * answers null.
 */
@Singleton
public class AssetResourceProvider implements ResourceProvider {
	private final AssetManager assets;

	@Inject
	public AssetResourceProvider(Context context) {
		this.assets = context.getAssets();
	}

	@Override
	public String getString(String resourceName) {
		byte[] bytes = getBytes(resourceName);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public byte[] getBytes(String resourceName) {
		try (InputStream in = getStream(resourceName)) {
			return in == null ? null : IOUtils.toByteArray(in);
		} catch (IOException e) {
			return null;
		}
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
