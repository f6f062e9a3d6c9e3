package org.welvavio.common.mapobject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Base64DecoderException;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.model.ClientState;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * Writes map objects as GPX, KML or GeoJSON files and reads GPX, KML, KMZ and GeoJSON files into
 * map objects.
 */
public class ImporterExporter {

	private final MapObjectService<?> mapObjectService;
	private final GPXProvider gpxProvider;

	@Inject
	public ImporterExporter(MapObjectService mapObjectService, GPXProvider gpxProvider) {
		this.mapObjectService = mapObjectService;
		this.gpxProvider = gpxProvider;
	}

	/**
	 * The FeatureCollection as a file named after name: GeoJSON, KML, or GPX for any other format.
	 * A lineType of ROUTE writes GPX lines as routes rather than tracks; addElevation adds the
	 * ground elevation to GPX lines. The file's data is null when the conversion failed.
	 */
	public ExportFile export(String format, String name, IJSONObject json, String lineType, boolean addElevation) {
		if (name == null) name = "export";
		if ("GeoJSON".equalsIgnoreCase(format)) {
			return new ExportFile(name + ".json", "application/vnd.geo+json", json.toString());
		} else if ("KML".equalsIgnoreCase(format)) {
			return new ExportFile(name + ".kml", "application/vnd.google-earth.kml+xml", gpxProvider.toKML(json));
		} else {
			return new ExportFile(name + ".gpx", "application/gpx+xml", gpxProvider.toGPX(name, json, "ROUTE".equalsIgnoreCase(lineType), addElevation));
		}
	}

	/**
	 * Reads the files of an import. The "gpx" array lists them, each the text of a GPX, KML or
	 * GeoJSON file or the Base64 of a file (a KMZ, say). With a map, objects it already has are left
	 * out and their count given as "dupes". A file that cannot be read gives {"error": message}.
	 */
	public IJSONObject parse(MapAuthorization authorization, IJSONObject params) {
		IJSONObject result;
		try {
			List<byte[]> files = new ArrayList<byte[]>();
			IJSONArray texts = params.getJSONArray("gpx");
			for (int i = 0; texts != null && i < texts.size(); i++) files.add(decode(texts.getString(i)));
			ClientState state = new ClientState(gpxProvider.toGeoJSON(attachments(files), null));
			for (byte[] file : files) {
				String text = new String(file, StandardCharsets.UTF_8).trim();
				if (text.startsWith("{")) state.addAll(new ClientState(RuntimeProperties.getJSONProvider().getJSONObject(text)));
			}
			int dupes = authorization != null ? mapObjectService.dedupe(state, mapObjectService.load(authorization.getMapId(), null)) : 0;
			result = state.toGeoJSON();
			if (dupes > 0) result.put("dupes", dupes);
		} catch (Exception e) {
			result = RuntimeProperties.getJSONProvider().getJSONObject();
			result.put("error", e.getMessage() == null ? "unknown error" : e.getMessage().replaceFirst("^.*Exception:", ""));
		}
		return result;
	}

	/**
	 * The GPX, KML and KMZ files as one FeatureCollection; 400 when one cannot be read.
	 */
	public IJSONObject parseGpxKmlOrKmz(List<byte[]> files) throws HandlerStatusException {
		try {
			return gpxProvider.toGeoJSON(attachments(files), null);
		} catch (Exception e) {
			throw new HandlerStatusException(400, "Unreadable file: " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static Pair<String, byte[]>[] attachments(List<byte[]> files) {
		Pair<String, byte[]>[] attachments = new Pair[files.size()];
		for (int i = 0; i < files.size(); i++) attachments[i] = new Pair<String, byte[]>("file" + (i + 1), files.get(i));
		return attachments;
	}

	/** The file's bytes: the text itself, unless it is Base64. */
	private static byte[] decode(String text) {
		String trimmed = text.trim();
		if (!trimmed.startsWith("<") && !trimmed.startsWith("{")) {
			try {
				return Base64.decode(trimmed);
			} catch (Base64DecoderException e) {
				// not Base64: read as text
			}
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
