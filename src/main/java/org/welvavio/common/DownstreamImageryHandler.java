/*
 * Serves custom imagery tiles by building a query URL from the incoming request and the imagery
 * id, fetching the bytes through the inherited tile provider and decoding them with the inherited
 * image provider. The constructor only forwards its eight collaborators to ImageryHandler, which
 * holds the imageProvider and tileProvider fields the override uses.
 */
package org.welvavio.common;

import java.io.IOException;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.dispatch.CTRequest;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.ImageryHandler;
import org.welvavio.common.imaging.SVGProvider;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ImageProvider;
import org.springframework.stereotype.Component;

/**
 * Imagery handler that fetches custom imagery tiles through the shared
 * {@link TileProvider}, using the request URL with the imagery id as layer.
 */
@Singleton
@Component
public class DownstreamImageryHandler extends ImageryHandler {

	@Inject
	public DownstreamImageryHandler(TileProvider tileProvider, IconProvider iconProvider,
	                                LayerProvider layerProvider, ImageProvider imageProvider,
	                                SVGProvider svgProvider, AdminService adminService,
	                                MaxZoomTreeProvider maxZoomTreeProvider,
	                                CacheProvider cacheProvider) {
		super(tileProvider, iconProvider, layerProvider, imageProvider, svgProvider, adminService,
				maxZoomTreeProvider, cacheProvider);
	}

	@Override
	protected TileImage getCustomImageryTile(CTRequest request, String imageryId, int x, int y, int z, float blur, boolean hillshade) throws IOException {
		// The id is URL-encoded as UTF-8, so an id such as "a b" becomes layers=a+b and characters
		// like & cannot split the query. x, y, z, blur and hillshade are not used, so every call
		// with the same request URL and id builds the same address.
		String cUrl = "{U}" + request.getUrl() + "?layers=" + URLEncoder.encode(imageryId, "UTF-8");
		// The bytes go straight to getTile with the fetch arguments as they stand, and nothing
		// here catches an IOException from encoding or fetching.
		return imageProvider.getTile(tileProvider.getRemoteImageBytes(cUrl, 0, true, false));
	}
}
