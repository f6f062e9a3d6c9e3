/*
 * Converts GeoJSON FeatureCollections to GPX and KML text, and reads GPX, KML and KMZ files back
 * into a FeatureCollection. Export builds a DOM tree from the features, serializes it, and then
 * adds the namespace declarations by editing the text of the root tag. Import parses each XML
 * document, chooses the GPX or KML reader by the root element's name, and joins their features
 * into one collection. The color and symbol tables filled in the constructor serve both
 * directions, while mediaParentMap is per-call state that toKML fills in its first pass over the
 * features and reads in its second. toGPX and toKML log any error and return null, while toGeoJSON
 * passes parse errors on to its caller.
 */
package org.welvavio.base.gpx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.serialize.XMLSerializer;
import org.welvavio.base.geometry.CTGeometry;
import org.welvavio.base.geometry.CTPolygon;
import org.welvavio.base.geometry.GeoUtil;
import org.welvavio.base.json.GeoJsonUtil;
import org.welvavio.base.util.Numbers;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.common.util.DocumentFormatDetector;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance is shared. The lookup tables are filled once in the constructor and only read after
 * that, but mediaParentMap changes on every toKML call, which is why that method is synchronized.
 */
@Singleton
@Component
public class GPXProvider {
	private final ILogger logger = LogFactory.getLogger(GPXProvider.class);

	/**
	 * Maps the nine uppercase hex strokes the export recognizes to gpxx DisplayColor names.
	 * Lookups are exact, so "#ff0000" or "red" finds nothing, and the track then gets no color
	 * extension.
	 */
	private Map<String, String> toGPXXColors = new HashMap<String, String>();
	/**
	 * Reverse of toGPXXColors, filled at the end of the constructor. It is used for gpxx track
	 * colors and for the color word in pin symbols from files whose creator is "GaiaGPS".
	 */
	private Map<String, String> fromGPXXColors = new HashMap<String, String>();
	/**
	 * Maps symbol names from files whose creator is "GaiaGPS" to this app's marker-symbol names,
	 * after the extension and size suffix have been stripped. Several keys share one target, such
	 * as cafe, fast-food and restaurant.
	 */
	private Map<String, String> fromGaiaWaypoint = new HashMap<String, String>();
	/**
	 * Keyed by a media object's parentId; each entry lists the media properties to embed as images
	 * in that parent's placemark. It is rebuilt on each toKML call.
	 */
	private Map<String, List<IJSONObject>> mediaParentMap = new HashMap<>();

	/**
	 * Used with matches(), so the whole symbol must be a color word, then "-pin", then an optional
	 * "-down". Group 1 is the color word.
	 */
	private Pattern gaiaPinMarkerPattern = Pattern.compile("^([a-zA-Z]+)-pin(-down)?");

	private final ElevationHandler elevationHandler;

	@Inject
	public GPXProvider(ElevationHandler elevationHandler) {
		this.elevationHandler = elevationHandler;

		toGPXXColors.put("#000000", "Black");
		toGPXXColors.put("#C0C0C0", "LightGray");
		toGPXXColors.put("#FF0000", "Red");
		toGPXXColors.put("#FFAA00", "DarkYellow");
		toGPXXColors.put("#F0F000", "Yellow");
		toGPXXColors.put("#00CD00", "Green");
		toGPXXColors.put("#0000FF", "DarkBlue");
		toGPXXColors.put("#009AFF", "Blue");
		toGPXXColors.put("#A200FF", "Magenta");

		fromGaiaWaypoint.put("airport","airport");
		fromGaiaWaypoint.put("bicycle","bicycling");
		fromGaiaWaypoint.put("building","hut");
		fromGaiaWaypoint.put("cafe","foodservice");
		fromGaiaWaypoint.put("camera","camera");
		fromGaiaWaypoint.put("campsite","camping");
		fromGaiaWaypoint.put("canoe","canoeing-1");
		fromGaiaWaypoint.put("car","car");
		fromGaiaWaypoint.put("circle","circle");
		fromGaiaWaypoint.put("cliff","cliff");
		fromGaiaWaypoint.put("climbing","climbing-2");
		fromGaiaWaypoint.put("danger","crossbones");
		fromGaiaWaypoint.put("disability","wheelchair");
		fromGaiaWaypoint.put("dog-park","dogs-offleash");
		fromGaiaWaypoint.put("electric","electric-charging");
		fromGaiaWaypoint.put("emergency-telephone","ics-t");
		fromGaiaWaypoint.put("fast-food","foodservice");
		fromGaiaWaypoint.put("fire-station","reference-firestation");
		fromGaiaWaypoint.put("fish","fishing");
		fromGaiaWaypoint.put("fuel","fuel");
		fromGaiaWaypoint.put("golf","golf");
		fromGaiaWaypoint.put("harbor","anchorage");
		fromGaiaWaypoint.put("heliport","ics-h");
		fromGaiaWaypoint.put("horse","horses-riding");
		fromGaiaWaypoint.put("information","info");
		fromGaiaWaypoint.put("known-route","hiking");
		fromGaiaWaypoint.put("lighthouse","lighthouse");
		fromGaiaWaypoint.put("lodging","lodging");
		fromGaiaWaypoint.put("marsh","marsh");
		fromGaiaWaypoint.put("off-road","4wd");
		fromGaiaWaypoint.put("parking","parking");
		fromGaiaWaypoint.put("peak","peak");
		fromGaiaWaypoint.put("pitch","climbing-1");
		fromGaiaWaypoint.put("potable-water","drinking-water");
		fromGaiaWaypoint.put("ranger-station","rangerstation");
		fromGaiaWaypoint.put("restaurant","foodservice");
		fromGaiaWaypoint.put("shelter","shelter-empty");
		fromGaiaWaypoint.put("shower","shower");
		fromGaiaWaypoint.put("skiing","skiing-downhill");
		fromGaiaWaypoint.put("snowmobile","snowmobile");
		fromGaiaWaypoint.put("square","square");
		fromGaiaWaypoint.put("swimming","swimming");
		fromGaiaWaypoint.put("trailhead","information-board");
		fromGaiaWaypoint.put("trash","trashcan");
		fromGaiaWaypoint.put("triangle","triangle");
		fromGaiaWaypoint.put("waterfall","waterfalls");
		fromGaiaWaypoint.put("wetland","marsh");

		// Built from the forward table so the two stay in step. Each color name is unique, so no
		// entry is lost in the reversal.
		for (String key : toGPXXColors.keySet()) {
			fromGPXXColors.put(toGPXXColors.get(key), key);
		}
	}

	/**
	 * The elevation the export adds is read from the map's providers (MiniServer.prepComponentMap
	 * registers no ElevationHandler).
	 */
	public GPXProvider(ComponentMap map) {
		this(new ElevationHandler(map));
	}

	private Element getTextElement(Document document, String key, String val) {
		Element e = document.createElement(key);
		// Removes the C0 control characters that XML 1.0 forbids, keeping tab, line feed and
		// carriage return, so the serialized document stays readable. val must not be null.
		e.setTextContent(val.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
		return e;
	}

	/** Try to parse various forms of Garmin time back to Java Long */
	private Long fromGarminTime(String text) {
		// Formats are tried in order and the first one that parses wins; SimpleDateFormat.parse
		// only needs a prefix of text to match. Each failed attempt is swallowed, and if none
		// match the result is null, which parseGPX then stores as the time.
		String[] fmts = new String[] {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
				"yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSX"};
		for (String fmt : fmts) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(fmt);
				// UTC matters for the pattern with a literal 'Z', which carries no zone of its
				// own; the patterns with Z or X take the zone from the text.
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				return sdf.parse(text).getTime();
			} catch (Exception e) {
			}
		}
		return null;
	}

	private String toGarminTime(long millis) {
		// Writes whole seconds in UTC with a literal Z, so milliseconds are dropped: 12345 ms is
		// written as second 12 and reads back as 12000.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(millis));
	}

	/**
	 * Builds an rte from [lon, lat, ele?, ...] positions. GPX stores lat and lon as separate
	 * attributes, so the index order is swapped when writing them. A time at index 3 is not
	 * written for routes.
	 */
	private Element coordinatesToRoute(Document document, double[][] coordinates) {
		Element route = document.createElement("rte");
		for(double[] coord : coordinates) {
			Element rtept = document.createElement("rtept");
			rtept.setAttribute("lat", Double.toString(coord[1]));
			rtept.setAttribute("lon", Double.toString(coord[0]));
			if (coord.length > 2) 
				rtept.appendChild(getTextElement(document, "ele", Double.toString(coord[2])));
			route.appendChild(rtept);
		}
		return route;
	}

	/**
	 * Builds a trk with a single trkseg. The color extension is added only when stroke is an exact
	 * key of toGPXXColors.
	 */
	private Element coordinatesToTrack(Document document, double[][] coordinates, String stroke) {
		Element track = document.createElement("trk");
		String displayColor = toGPXXColors.get(stroke);
		if (displayColor != null) {
			Element extensions = document.createElement("extensions");
			Element trackExt = document.createElement("gpxx:TrackExtension");
			Element displayColorElement = document.createElement("gpxx:DisplayColor");
			displayColorElement.setTextContent(displayColor);
			trackExt.appendChild(displayColorElement);
			extensions.appendChild(trackExt);
			// extensions goes in before trkseg, and decorateGpxElementProperties later puts name
			// and desc in front of both, which keeps the element order GPX expects.
			track.appendChild(extensions);
		}
		Element trackSegment = document.createElement("trkseg");
		for(double[] coord : coordinates) {
			Element trkpt = document.createElement("trkpt");
			trkpt.setAttribute("lat", Double.toString(coord[1]));
			trkpt.setAttribute("lon", Double.toString(coord[0]));
			if (coord.length > 2) 
				trkpt.appendChild(getTextElement(document, "ele", Double.toString(coord[2])));
			// Index 3 holds epoch milliseconds, the layout that parseGPX produces; it is rounded
			// to a long before formatting.
			if (coord.length > 3) 
				trkpt.appendChild(getTextElement(document, "time", toGarminTime(Math.round(coord[3]))));
			trackSegment.appendChild(trkpt);
		}
		track.appendChild(trackSegment);
		return track;    	
	}

	/**
	 * Builds a GPX 1.1 document from a FeatureCollection. Points become wpt elements; LineStrings
	 * and Polygons become rte elements when forceRoute is set and trk elements otherwise; other
	 * geometry types are left out. With addElevation, line and polygon positions get elevations
	 * from elevationHandler before they are written. Returns null if any step throws.
	 */
	public String toGPX(String title, IJSONObject json, boolean forceRoute, boolean addElevation) {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();

			Element rootElement = document.createElement("gpx");
			rootElement.setAttribute("version", "1.1");
			rootElement.setAttribute("creator", "MAPAPP");
			document.appendChild(rootElement);

			Element metadata = document.createElement("metadata");
			Element nameElement = document.createElement("name");
			// The section is created with placeholder data and then given the title, so markup
			// characters in the title are kept as text.
			CDATASection cdata = document.createCDATASection("name");
			nameElement.appendChild(cdata);
			cdata.setData(title);
			metadata.appendChild(nameElement);
			rootElement.appendChild(metadata);
	
			IJSONArray features = json.getJSONArray("features");
			// Routes and tracks are held back and appended after the loop, so every wpt comes
			// before every rte and every rte before every trk, the order GPX 1.1 requires.
			// Waypoints are appended as they are met.
			ArrayList<Element> routes = new ArrayList<Element>(features.size());
			ArrayList<Element> tracks = new ArrayList<Element>(features.size());
			for(int ix=0; ix< features.size(); ix++) {
				
				IJSONObject feature = features.getJSONObject(ix);
				IJSONObject props = feature.getJSONObject("properties");
				IJSONObject jsonGeometry = feature.getJSONObject("geometry");
				// Features with no geometry, or whose geometry GeoUtil cannot read, are skipped
				// without error.
				if(jsonGeometry != null) {
					CTGeometry geometry = GeoUtil.fromGeoJSON(jsonGeometry);
					if (geometry != null) {
						double[][] coordinates = geometry.getNormalizedCoordinates();
						String geotype = jsonGeometry.getString("type");
						if ("Polygon".equals(geotype)) {
							// polygons should be closed
							if (coordinates.length >= 1 && (coordinates[0] != coordinates[coordinates.length-1])) {
								// The array grows by one slot, and that last slot reuses the first
								// position's array, so the ring ends where it starts.
								coordinates = Arrays.copyOf(coordinates, coordinates.length + 1);
								coordinates[coordinates.length-1] = coordinates[0];
							}
						}

						// Points are skipped here. If adding elevation fails, the error is logged
						// and the feature is still written without it.
						if (addElevation && !"Point".equals(geotype)) {
							try {
								elevationHandler.addLocalElevationToCoordinates(coordinates);
							} catch (Exception e) {
								logger.e("Error adding elevation to GPX ", e);
							}
						}
						Element element = null;
						if ("Point".equals(geotype)) {
							element = document.createElement("wpt");
							if (coordinates.length >= 1) {
								// Only the first position is used.
								double[] coord = coordinates[0];
								element.setAttribute("lat", Double.toString(coord[1]));
								element.setAttribute("lon", Double.toString(coord[0]));	
								String markerSymbol = props.getString("marker-symbol");
								// A marker-symbol "usar-N" becomes the GPX symbol "Custom N-1", so
								// usar-5 is written as Custom 4, and parseGPX adds the 1 back. A
								// suffix that is not a number is logged, and the waypoint is
								// written without sym.
								if (markerSymbol != null && markerSymbol.startsWith("usar-")) {
									try {
										// Inserted in front of any children, so that name and
										// desc, which decorateGpxElementProperties later inserts
										// ahead of it, still come before sym.
										element.insertBefore(getTextElement(document, "sym", "Custom " + (Integer.parseInt((props.getString("marker-symbol")).substring(5)) - 1 )), element.getFirstChild());
									} catch (Exception e) {
										logger.e("", e);
									}
								}
							}
						} else if ("LineString".equals(geotype) || "Polygon".equals(geotype)) {
							// Routes get no color extension; tracks take theirs from the feature's
							// stroke.
							if (forceRoute) {
								routes.add(decorateGpxElementProperties(coordinatesToRoute(document, coordinates), props));
							} else {
								tracks.add(decorateGpxElementProperties(coordinatesToTrack(document, coordinates, props.getString("stroke")), props));
							}
						}
						if (element != null) {
							rootElement.appendChild(decorateGpxElementProperties(element, props));
						}
					}
				}
			}
			for(Element element : routes) {
				rootElement.appendChild(element);
			}
			for(Element element : tracks) {
				rootElement.appendChild(element);
			}

			XMLSerializer serializer = new XMLSerializer();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			serializer.setOutputByteStream(byteArrayOutputStream);
			serializer.serialize(document);

			// Elements were created without namespaces, so the default GPX namespace and the gpxx
			// prefix used by the color extension are declared by editing the first "<gpx" of the
			// serialized text.
			return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8).replaceFirst("<gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\"");
		} catch (Exception e) {
			// Any failure, even one while building a single feature, discards the whole document.
			logger.e("", e);						
			return null;
		}
	}

	/**
	 * A GPX of the FeatureCollection named after the app, with lines as tracks and no elevation
	 * added.
	 */
	public String toGPX(IJSONObject json) {
		return toGPX(RuntimeProperties.getVersion() + " Export", json, false, false);
	}

	/**
	 * Reads GPX, KML and KMZ files into one FeatureCollection. gpxString is either a file's text or
	 * an upload's fields as JSON, whose "gpx" array holds file texts; each attachment is a file name
	 * with its bytes, and null entries are skipped. GeoJSON files (starting with "{") are left to
	 * the caller. A file of any other kind, or one that does not parse, throws.
	 */
	public IJSONObject toGeoJSON(Pair<String, byte[]>[] attachments, String gpxString) throws Exception {
		List<Pair<String, byte[]>> files = new ArrayList<Pair<String, byte[]>>();
		// A leading "{" marks the upload JSON form. A missing "gpx" array adds no text files, so
		// only the attachments are read.
		if (gpxString != null && gpxString.trim().startsWith("{")) {
			IJSONArray texts = RuntimeProperties.getJSONProvider().getJSONObject(gpxString).getJSONArray("gpx");
			for (int i = 0; texts != null && i < texts.size(); i++) {
				files.add(new Pair<String, byte[]>("gpx", texts.getString(i).getBytes(StandardCharsets.UTF_8)));
			}
		} else if (gpxString != null && gpxString.trim().length() > 0) {
			// Blank text adds no file.
			files.add(new Pair<String, byte[]>("gpx", gpxString.getBytes(StandardCharsets.UTF_8)));
		}
		if (attachments != null) {
			for (Pair<String, byte[]> attachment : attachments) {
				if (attachment != null && attachment.getSecond() != null) files.add(attachment);
			}
		}

		// Features from all files are gathered in file order: the texts first, then the
		// attachments in their array order.
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		for (Pair<String, byte[]> file : files) {
			List<byte[]> documents = new ArrayList<byte[]>();
			// Zip detection is done by DocumentFormatDetector on the bytes, not by the file name.
			if (DocumentFormatDetector.isFileFormat(file.getSecond(), DocumentFormatDetector.DocFileType.ZIP)) {
				// a KMZ: the KML files inside the zip
				try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.getSecond()))) {
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
						// The match ignores case and any folder path, and readAllBytes reads only
						// the current entry, up to its end.
						if (entry.getName().toLowerCase().endsWith(".kml")) documents.add(zip.readAllBytes());
					}
				}
				// A zip with no .kml entry fails the whole import instead of being skipped.
				if (documents.isEmpty()) throw new IOException(file.getFirst() + " holds no KML file");
			} else if (new String(file.getSecond(), StandardCharsets.UTF_8).replace("\uFEFF", "").trim().startsWith("{")) {
				continue;
			} else {
				documents.add(file.getSecond());
			}
			for (byte[] document : documents) {
				Element root = parseXML(document);
				// The parser is not namespace aware, so a prefixed root such as "gpx:gpx" keeps
				// its prefix in the node name. Everything up to the first colon is dropped; with
				// no colon, indexOf gives -1 and the whole name is kept.
				String rootName = root.getNodeName().substring(root.getNodeName().indexOf(':') + 1);
				IJSONArray parsed;
				if ("gpx".equals(rootName)) {
					parsed = parseGPX(root);
				} else if ("kml".equals(rootName)) {
					// Extended data is not read on import.
					parsed = parseKML(root, false);
				} else {
					throw new IOException(file.getFirst() + " is not a GPX, KML or KMZ file");
				}
				// The features of each document are copied one by one into the shared array.
				for (int i = 0; i < parsed.size(); i++) features.add(parsed.getJSONObject(i));
			}
		}
		return GeoJsonUtil.featuresToCollection(features);
	}

	/** The root element of an XML document, read without fetching external entities or DTDs. */
	private Element parseXML(byte[] document) throws Exception {
		// The factory keeps its default of not being namespace aware, so node names come back with
		// their prefixes, such as "gx:Track" or "gpxx:DisplayColor". The readers below match on
		// those prefixed names.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the XML implementation does not know a
		// feature, and that would fail every import.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// errors are thrown to the caller rather than printed
		builder.setErrorHandler(new DefaultHandler());
		// Malformed XML throws SAXException here, and the exception reaches toGeoJSON's caller.
		return builder.parse(new ByteArrayInputStream(document)).getDocumentElement();
	}

	/**
	 * Inserts desc and then name at the front of element, so the result starts with name, then
	 * desc, then whatever was already there. Empty or missing strings add nothing.
	 */
	private Element decorateGpxElementProperties(Element element, IJSONObject props) {
		String desc = props.getString("description", "");
		if(desc.length() > 0) {
			element.insertBefore(getTextElement(element.getOwnerDocument(), "desc", desc), element.getFirstChild());
		}

		String title = props.getString("title", "");
		if(title.length() > 0) {
			element.insertBefore(getTextElement(element.getOwnerDocument(), "name", title), element.getFirstChild());
		}
		return element;
	}


	/**
	 * Writes one "lon,lat,ele" line per position, with 0 when the elevation is missing. KML
	 * separates tuples by whitespace, which the newline provides.
	 */
	private String coordinatesToKMLCoordString(IJSONArray coordinates) {
		String str = "";
		for (int i = 0; i < coordinates.size(); i++) {
			IJSONArray coord = coordinates.getJSONArray(i);
			str += coord.getDouble(0) + "," + coord.getDouble(1) + "," + coord.getDouble(2, 0d) + "\n";
		}
		return str;
	}

	/**
	 * Converts "#RRGGBB" and an opacity from 0 to 1 into KML's AABBGGRR. For example, "#FFAA00" at
	 * opacity 0.2 gives alpha round(51) = 51 = "33", then blue "00", green "AA" and red "FF", for
	 * "3300AAFF". A missing opacity means fully opaque.
	 */
	private String toKMLColor(String hexColor, Float ralpha) {
		if (ralpha == null) ralpha = 1F;
		float alpha = ralpha.floatValue();
		// A small alpha gives a single hex digit, which is padded below: opacity 0.05 rounds 12.75
		// to 13, which is "D" and becomes "0D".
		String alphaHex = Integer.toHexString(Math.round(alpha * 255)).toUpperCase();
		if (alphaHex.length() == 1) alphaHex = "0" + alphaHex;
		String rgbHex = "FF0000";
		// A six-character color is accepted with or without "#", but a shorter one, such as
		// "#FFF", falls back to red.
		if (hexColor != null && hexColor.length() >= 6) {
			rgbHex = hexColor;
		}
		if (rgbHex.startsWith("#")) {
			rgbHex = rgbHex.substring(1);
		}
		return alphaHex + rgbHex.substring(4, 6) + rgbHex.substring(2, 4) + rgbHex.substring(0, 2); // KML is AABBGGRR
	}

	private Element getKMLLineStyle(Document document, IJSONObject props) {
		Element lineStyle = document.createElement("LineStyle");
		// The line color uses stroke and stroke-opacity; the width defaults to 2.
		lineStyle.appendChild(getTextElement(document, "color", toKMLColor(props.getString("stroke"), props.getFloat("stroke-opacity"))));
		lineStyle.appendChild(getTextElement(document, "width", props.getFloat("stroke-width", 2F).toString()));
		lineStyle.appendChild(getTextElement(document, "gx:labelVisibility", "1"));
		return lineStyle;
	}

	/**
	 * The fill color is taken from stroke, with fill-opacity as its alpha. The toKML switch sets
	 * fill-opacity for Assignment features.
	 */
	private Element getKMLPolyStyle(Document document, IJSONObject props) {
		Element style = document.createElement("PolyStyle");
		style.appendChild(getTextElement(document, "color", toKMLColor(props.getString("stroke"), props.getFloat("fill-opacity"))));
		style.appendChild(getTextElement(document, "fill", "1"));
		style.appendChild(getTextElement(document, "outline", "1"));
		style.appendChild(getTextElement(document, "width", props.getFloat("stroke-width", 2F).toString()));
		return style;
	}

	/**
	 * A scale of 0 hides the icon of the label point that toKML places at a titled polygon's
	 * centroid, so only its label shows.
	 */
	private Element getKMLPolyIconStyle(Document document) {
		Element style = document.createElement("IconStyle");
		style.appendChild(getTextElement(document, "scale", "0"));
		return style;
	}

	/**
	 * Builds an icon style whose image is centered on the point by a hot spot at half width and
	 * half height. Media objects use their backendMediaId as the icon key. Other points pass their
	 * symbol, color and rotation to IconProvider.reconstruct. Either result is URL-encoded into
	 * the href query.
	 */
	private Element getKMLIconStyle(Document document, IJSONObject props) {
		Element style = document.createElement("IconStyle");

		Element hotspot = document.createElement("hotSpot");
		hotspot.setAttribute("x", "0.5");
		hotspot.setAttribute("y", "0.5");
		hotspot.setAttribute("xunits", "fraction");
		hotspot.setAttribute("yunits", "fraction");
		style.appendChild(hotspot);

		boolean isMedia = false;
		if ("MapMediaObject".equals(props.getString("class"))) {
			isMedia = true;
		}
		Float scale = 1f;

		String url = isMedia ? "http://maps.example/icon.png?cfg=" + RequestUtil.encodeURIComponent(IconProvider.reconstruct("media:" + props.getString("backendMediaId"), null, null, scale))
				: "http://maps.example/icon.png?cfg=" + RequestUtil.encodeURIComponent(IconProvider.reconstruct(props.getString("marker-symbol"), props.getString("marker-color"), props.getInteger("marker-rotation"), scale));


		Element icon = document.createElement("Icon");
		icon.appendChild(getTextElement(document, "href", url));
		style.appendChild(icon);
		return style;
	}

	/**
	 * Media are looked up by the feature's class and id joined by a colon, so a media object's
	 * parentId must use that same form to be attached. Features with no media return at once.
	 */
	private void maybeInsertKMLImageAttachments(Document document, Element placemark, Element description, IJSONObject feature) {
		IJSONObject props = feature.getJSONObject("properties");
		String featureKey = props.getString("class") + ":" + feature.getString("id");
		if(!mediaParentMap.containsKey(featureKey)) {
			return;
		}
		for (IJSONObject media : mediaParentMap.get(featureKey)) {
			maybeInsertKMLImageAttachment(document, placemark, description, media);
		}
	}

	/**
	 * Appends an image of the media's original file to the placemark's description as a CDATA
	 * section, so the HTML reaches viewers unescaped. Objects that are not media are ignored. The
	 * description element is shared, so several images can collect in it.
	 */
	private void maybeInsertKMLImageAttachment(Document document, Element placemark, Element description, IJSONObject media) {
		if (!"MapMediaObject".equals(media.getString("class"))) return;
		String url = "http://maps.example/api/v1/media/" + media.getString("backendMediaId") + "/original";
		description.appendChild(document.createCDATASection("<img src=\"" + url + "\" />"));
		// The description is attached only once: on the first image when the placemark has no text
		// description, and never again after that.
		if (placemark.getElementsByTagName("description").getLength() == 0) {
			placemark.appendChild(description);
		}
	}

	/**
	 * Writes a KML 2.2 document in two passes over the features. The first pass creates a Folder
	 * element for each Folder-class feature, keyed by its id, and groups media properties by
	 * parentId. The second pass turns each feature with geometry into a Placemark and files it.
	 * The method is synchronized because mediaParentMap is instance state shared by every caller
	 * of this singleton; it returns null if any step throws.
	 */
	public synchronized String toKML(IJSONObject json) {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		Map<String, Element> folders = new HashMap<String, Element>();
		// Clearing first stops media from an earlier call from attaching to features of this one.
		mediaParentMap.clear();

		try {

			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();

			Element rootElement = document.createElement("kml");
			document.appendChild(rootElement);

			Element documentElement = document.createElement("Document");
			rootElement.appendChild(documentElement);

			documentElement.appendChild(getTextElement(document, "name", RuntimeProperties.getVersion() + " Export"));
			documentElement.appendChild(getTextElement(document, "description", "Export from " + RuntimeProperties.getVersion()));

			IJSONArray features = json.getJSONArray("features");
			// When the export is a single polygon, it goes straight into Document, with no folder
			// and no centroid label point.
			boolean singlePolygon = features.size() == 1 && "Polygon".equals(features.getJSONObject(0).getJSONObject("geometry").getString("type"));
			for(int ix=0; ix < features.size(); ix++) {
				IJSONObject props = features.getJSONObject(ix).getJSONObject("properties");
				if("Folder".equals(props.getString("class"))) {
					String title = props.getString("title", "");
					Element element = document.createElement("Folder");
					documentElement.appendChild(element);
					element.appendChild(getTextElement(document, "open", "1"));
					element.appendChild(getTextElement(document, "name", title));
					// Folder elements are appended to Document in feature order, before any
					// placemark is built, so they come ahead of the per-class folders that the
					// second pass adds.
					folders.put(features.getJSONObject(ix).getString("id"), element);
				}
				if("MapMediaObject".equals(props.getString("class"))) {
					String parent = props.getString("parentId");
					// A media object without a parentId is still written as its own point, but it
					// is embedded in no other placemark.
					if (parent != null) {
						List<IJSONObject> members;
						if(mediaParentMap.containsKey(parent)) {
							members = mediaParentMap.get(parent);
						} else {
							members = new ArrayList<>();
							mediaParentMap.put(parent, members);
						}
						members.add(props);
					}
				}
			}

			for(int ix=0; ix < features.size(); ix++) {

				IJSONObject feature = features.getJSONObject(ix);
				IJSONObject props = feature.getJSONObject("properties");
				IJSONObject jsongeom = feature.getJSONObject("geometry");
				if(jsongeom != null) {

					String geotype = jsongeom.getString("type");
					IJSONArray coordinates = jsongeom.getJSONArray("coordinates");

					// Style is the placemark's first child, so the style elements added later for
					// each geometry type land inside it.
					Element placemark = document.createElement("Placemark");
					Element style = document.createElement("Style");
					placemark.appendChild(style);

					// This element is always created, but it is attached here only when there is
					// text; maybeInsertKMLImageAttachment attaches it later if an image is added.
					Element description = document.createElement("description");
					if (props.has("description", true)) {
						description.setTextContent(props.getString("description"));
						placemark.appendChild(description);
					}
					if (props.has("title", true)) {
						placemark.appendChild(getTextElement(document, "name", props.getString("title")));
					}

					// These writes change the caller's props and overwrite values the feature
					// already had; for example, a FieldTrack is always exported orange, whatever
					// its stroke.
					switch (props.getString("class", "")) {
						case "Assignment":
							props.put("fill-opacity", "0.2");
							break;
						case "Clue":
							props.put("marker-symbol", "clue");
							break;
						case "FieldTrack":
							props.put("stroke", "#FF8800");
							break;
						case "FieldWaypoint":
							props.put("marker-symbol", "point");
							props.put("marker-color", "#FF8800");
							break;
						default:
							break;
					}
					
					// Point coordinates are [lon, lat] and are written with altitude 0. If the
					// point is itself a media object, its own image goes into its description.
					if ("Point".equals(geotype)) {
						style.appendChild(getKMLIconStyle(document, props));
						Element point = document.createElement("Point");
						point.appendChild(getTextElement(document, "coordinates", coordinates.getDouble(0) + "," + coordinates.getDouble(1) + ",0"));
						placemark.appendChild(point);
						maybeInsertKMLImageAttachment(document, placemark, description, props);
					} else if ("LineString".equals(geotype)) {
						style.appendChild(getKMLLineStyle(document, props));
						Element linestring = document.createElement("LineString");
						linestring.appendChild(getTextElement(document, "altitudeMode", "clampToGround"));
						linestring.appendChild(getTextElement(document, "tessellate", "1"));
						linestring.appendChild(getTextElement(document, "coordinates", coordinatesToKMLCoordString(coordinates)));
						placemark.appendChild(linestring);
					} else if ("Polygon".equals(geotype)) {
						style.appendChild(getKMLLineStyle(document, props));
						style.appendChild(getKMLPolyStyle(document, props));
						Element polygon = document.createElement("Polygon");
						polygon.appendChild(getTextElement(document, "altitudeMode", "clampToGround"));
						polygon.appendChild(getTextElement(document, "tessellate", "1"));
						Element perimeter = document.createElement("outerBoundaryIs");
						Element ring = document.createElement("LinearRing");
						ring.appendChild(getTextElement(document, "coordinates", coordinatesToKMLCoordString(coordinates.getJSONArray(0))));
						perimeter.appendChild(ring);
						polygon.appendChild(perimeter);

						// avoid multigeometry if possible
						if(props.has("title",true) && !singlePolygon) {
							// A titled polygon gets a point at its centroid beside the polygon,
							// inside a MultiGeometry, so the title shows as a label there; the
							// zero-scale icon style hides that point's marker.
							style.appendChild(getKMLPolyIconStyle(document));
							// The centroid comes from a CTPolygon built from the same GeoJSON
							// geometry; center[0] is the longitude.
							double[] center = new CTPolygon(null).mergeWithGeoJSON(jsongeom).centroid().getCoordinates();
							Element multigeometry = document.createElement("MultiGeometry");
							Element centerpoint = document.createElement("Point");
							centerpoint.appendChild(getTextElement(document, "coordinates", center[0] + "," + center[1] + ",0"));
							multigeometry.appendChild(centerpoint);
							multigeometry.appendChild(polygon);
							placemark.appendChild(multigeometry);
						} else {
							placemark.appendChild(polygon);
						}
					}
	
					// Images of media whose parentId is this feature's class:id are added here,
					// after the geometry.
					maybeInsertKMLImageAttachments(document, placemark, description, feature);

					// A single polygon goes straight into Document. Otherwise, a folderId that
					// names a Folder feature puts the placemark in that folder. Any other
					// placemark goes into a folder for its class, created on first use and named
					// after the geometry type of the first feature of that class; features with no
					// class share the "N/A" folder.
					String fid = props.getString("folderId");
					if (singlePolygon) {
						documentElement.appendChild(placemark);
					} else if (folders.containsKey(fid)) {
						folders.get(fid).appendChild(placemark);
					} else {
						String clazz = props.getString("class", "N/A");
						Element folder = folders.get(clazz);
						if(folder == null) {
							folder = document.createElement("Folder");
							documentElement.appendChild(folder);
							folder.appendChild(getTextElement(document, "open", "1"));
							folder.appendChild(getTextElement(document, "name", MapObjectService.getLabel(geotype)));
							folders.put(clazz, folder);
						}
						folder.appendChild(placemark);
					}

				}
			}

			XMLSerializer serializer = new XMLSerializer();
			StringWriter stringWriter = new StringWriter();
			serializer.setOutputCharStream(stringWriter);
			serializer.serialize(document);

			// Namespaces are added by text replacement, as in toGPX; the gx prefix is needed for
			// the labelVisibility elements.
			return stringWriter.toString().replaceFirst("<kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
		} catch (Exception e) {
			logger.e("", e);						
			return null;
		}
	}

	/** Assume this element contains a single child named key, which is itself a Text node, and return this node's contents */
	private String getTextElement(Element el, String key) {
		// Only direct children count, and the first child with that exact name wins. Null means
		// there is no such child, and an empty child gives an empty string.
		Element child = getNamedChild(el, key);
		if (child != null) {
			return child.getTextContent();
		}
		return null;
	}

	/**
	 * Returns the first direct child element whose node name equals key exactly. Prefixes are part
	 * of the name because parsing is not namespace aware, so "gpxx:DisplayColor" does not match
	 * the same element written under another prefix.
	 */
	private Element getNamedChild(Element el, String key) {
		NodeList children = el.getChildNodes();
		for (int i = 0, m=children.getLength(); i < m; i++) {
			Node child = children.item(i);
			if (StringUtils.equals(key, child.getNodeName()) && child instanceof Element) {
				return (Element)child;
			}
		}
		return null;
	}

	/**
	 * Unlike getNamedChild, this searches all descendants in document order and returns the first
	 * key element whose id attribute equals id. A missing attribute reads as the empty string, so
	 * it never matches a non-empty id.
	 */
	private Element getElementById(Element el, String key, String id) {
		if (key == null || id == null) return null;
		NodeList children = el.getElementsByTagName(key);
		for (int i = 0, m=children.getLength(); i < m; i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element element = (Element)child;
				if (StringUtils.equals(id, element.getAttribute("id"))) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * Turns the direct children of a gpx root into GeoJSON features: a wpt becomes a Point, and an
	 * rte or trk becomes a LineString. Other children, such as metadata, produce no feature. Each
	 * recognized feature gets its title, description and stroke defaults, then any line style from
	 * its extensions. A lat or lon that is missing or not a number makes parseDouble throw, which
	 * ends the whole parse.
	 */
	public IJSONArray parseGPX(Element element) {
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		NodeList children = element.getChildNodes();
		// Read once. An absent attribute gives the empty string, so the symbol rules for "GaiaGPS"
		// apply only to files with that creator, compared without regard to case.
		String creator = element.getAttribute("creator");

		for (int traversed = 0, len=children.getLength(); traversed < len; traversed++) {
			Node child = children.item(traversed);
			if (child instanceof Element) {
				Element ce = (Element)child;
				// Looked up before the element type is known, because both the trk color and the
				// line style at the end read it.
				Element extensions = getNamedChild(ce, "extensions");
				IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();
				IJSONObject props = RuntimeProperties.getJSONProvider().getJSONObject();
				feature.put("properties", props);

				if ("wpt".equals(ce.getNodeName())) {
					IJSONArray coordinateArray = RuntimeProperties.getJSONProvider().getJSONArray();
					coordinateArray.add(Double.parseDouble(ce.getAttribute("lon")));
					coordinateArray.add(Double.parseDouble(ce.getAttribute("lat")));
					IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
					geometry.put("type", "Point");
					geometry.put("coordinates", coordinateArray);
					feature.put("geometry", geometry);
					// This default symbol is replaced below when sym is recognized. Elevation and
					// time of waypoints are not read.
					props.put("marker-symbol", "point");
					Element sym = getNamedChild(ce, "sym");
					if (sym != null) {
						String symName = sym.getTextContent();
						// Checked before the creator, so custom symbols map back for files from
						// any app: "Custom 4" becomes usar-5, the reverse of toGPX.
						if(symName != null && symName.startsWith("Custom ")) {
							try {
								props.put("marker-symbol", "usar-" + (Integer.parseInt(symName.substring(7)) + 1));
							} catch (Exception e) {
								logger.e("", e);
							}
						} else if ("GaiaGPS".equalsIgnoreCase(creator)) {
							// strip the file extension and any trailing two-digit suffix from the symbol name
							symName = symName.replace(".png", "");
							// For example, "red-pin-down-24.png" loses ".png" and then "-24",
							// leaving "red-pin-down". The pattern then takes "red", which is
							// capitalized to "Red", and fromGPXXColors gives "#FF0000".
							if (symName.matches(".*(-\\d{2})$"))
								symName = symName.substring(0, symName.length() - 3);
							Matcher matcher = gaiaPinMarkerPattern.matcher(symName);
							if (matcher.matches()) {
								String gaiaColor = StringUtils.capitalize(matcher.group(1));
								props.put("marker-symbol", "point");
								// A color word outside the nine known names keeps the point symbol
								// but gets no color.
								if(fromGPXXColors.containsKey(gaiaColor))
									props.put("marker-color", fromGPXXColors.get(gaiaColor));
							} else if(fromGaiaWaypoint.containsKey(symName)) {
								props.put("marker-symbol", fromGaiaWaypoint.get(symName));
							} else if(symName.matches("^number-\\d$")) {
								props.put("marker-symbol", "circle-" + symName.charAt(symName.length()-1));
							} else {
								logger.w("Attempted to import GaiaGSP marker with symbol '" + symName + "' but couldn't find a MapApp equivalent marker.");
							}
						}
					}

				} else if ("rte".equals(ce.getNodeName())) {
					IJSONArray ca = RuntimeProperties.getJSONProvider().getJSONArray();
					// getElementsByTagName searches all descendants, so every rtept under this rte
					// is read in document order. Elevation is not kept for routes.
					NodeList rtepts = ce.getElementsByTagName("rtept");
					for (int ix=0, rlen=rtepts.getLength(); ix < rlen; ix++) {
						Element rp = (Element)rtepts.item(ix);
						IJSONArray cad = RuntimeProperties.getJSONProvider().getJSONArray();
						cad.add(Double.parseDouble(rp.getAttribute("lon")));
						cad.add(Double.parseDouble(rp.getAttribute("lat")));
						ca.add(cad);
					}
					IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
					geometry.put("type", "LineString");
					geometry.put("coordinates", ca);
					feature.put("geometry", geometry);
				} else if ("trk".equals(ce.getNodeName())) {

					// Only the exact prefixed names "gpxx:TrackExtension" and "gpxx:DisplayColor"
					// are recognized. A color name outside the nine known ones leaves stroke
					// unset, so the default below applies.
					if (extensions != null) {
						Element trackExtension = getNamedChild(extensions, "gpxx:TrackExtension");
						if (trackExtension != null) {
							Element displayColorElement = getNamedChild(trackExtension, "gpxx:DisplayColor");
							if (displayColorElement != null) {
								String colorName = displayColorElement.getTextContent();
								String displayColor = fromGPXXColors.get(colorName);
								if (displayColor != null) {
									props.put("stroke", displayColor);
								}
							}
						}
					}

					IJSONArray ca = RuntimeProperties.getJSONProvider().getJSONArray();
					// Every trkpt under the track goes into one LineString, so several trkseg
					// segments are joined end to end.
					NodeList trkpts = ce.getElementsByTagName("trkpt");
					for (int ix=0, rlen=trkpts.getLength(); ix < rlen; ix++) {
						Element rp = (Element)trkpts.item(ix);
						IJSONArray cad = RuntimeProperties.getJSONProvider().getJSONArray();
						cad.add(Double.parseDouble(rp.getAttribute("lon")));
						cad.add(Double.parseDouble(rp.getAttribute("lat")));
						Element eleElement = getNamedChild(rp, "ele");
						if (eleElement != null) {
							cad.add(Double.parseDouble(eleElement.getTextContent()));
						}
						Element timeElement = getNamedChild(rp, "time");
						if (timeElement != null) {
							// A zero elevation is inserted when only time is present, so time
							// always sits at index 3, where coordinatesToTrack reads it. For a
							// time that fromGarminTime cannot parse, its null result is what gets
							// added.
							if (eleElement == null) {
								cad.add(0.0d);
							}
							cad.add(fromGarminTime(timeElement.getTextContent()));
						}
						ca.add(cad);
					}
					IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
					geometry.put("type", "LineString");
					geometry.put("coordinates", ca);
					feature.put("geometry", geometry);
				}

				if (feature.has("geometry", true)) { // was a recognized element

					// name maps to title. desc is read after cmt, so it replaces cmt when both
					// exist.
					Element nameElement = getNamedChild(ce, "name");
					if (nameElement != null) {
						props.put("title", nameElement.getTextContent());
					}
					Element cmtElement = getNamedChild(ce, "cmt");
					if (cmtElement != null) {
						props.put("description", cmtElement.getTextContent());
					}
					Element descElement = getNamedChild(ce, "desc");
					if (descElement != null) {
						props.put("description", descElement.getTextContent());
					}

					// Every recognized feature, waypoints included, gets a red stroke of width 2
					// unless one was set above.
					if (!props.has("stroke", true)) {
						props.put("stroke", "#FF0000");
					}
					if (!props.has("stroke-width", true)) {
						props.put("stroke-width", 2);
					}

					// A line element in extensions overrides the values above. Its color is hex
					// without "#", its width is rounded (2.5 becomes 3), and values that
					// Numbers.tryParseFloat cannot read are skipped.
					if (extensions != null) {
						Element line = getNamedChild(extensions, "line");
						if (line != null) {
							String color = getTextElement(line, "color");
							Float opacity = Numbers.tryParseFloat(getTextElement(line, "opacity"));
							Float width = Numbers.tryParseFloat(getTextElement(line, "width"));
							String pattern = getTextElement(line, "pattern");
							if (color != null) {
								props.put("stroke", "#" + color);
							}
							if (opacity != null) {
								props.put("stroke-opacity", opacity);
							}
							if (width != null) {
								props.put("stroke-width", Math.round(width));
							}
							if (pattern != null) {
								props.put("pattern", pattern);
							}
						}
					}

					features.add(feature);
				}
			}
		}
		return features;
	}

	/**
	 * Parses one "lon,lat[,alt]" tuple into [lon, lat]. The altitude is dropped, and a tuple with
	 * fewer than two parts throws.
	 */
	private IJSONArray kmlCoordStrToCoordinates(String coordStr) {
		String[] spl = coordStr.split(",");
		IJSONArray ca = RuntimeProperties.getJSONProvider().getJSONArray();
		ca.add(Double.parseDouble(spl[0]));
		ca.add(Double.parseDouble(spl[1]));
		return ca;
	}

	/**
	 * Reverse of toKMLColor: "3300AAFF" gives alpha 0x33/255 = 0.2 and "#FFAA00". Strings shorter
	 * than eight characters give half-transparent red, and characters after the eighth are
	 * ignored.
	 */
	private Pair<String, Float> fromKMLColor(String kmlColor) {
		if (kmlColor.length() < 8) return new Pair<String, Float>("#FF0000", 0.5f);
		String alphaS = kmlColor.substring(0, 2);
		kmlColor = kmlColor.substring(2);
		float alpha = Integer.parseInt(alphaS, 16) / 255f;
		kmlColor = "#" + kmlColor.substring(4,6) + kmlColor.substring(2,4) + kmlColor.substring(0,2);
		return new Pair<String, Float>(kmlColor, alpha);
	}

	/**
	 * Reads the first LineStyle, PolyStyle and IconStyle of a Style into GeoJSON properties; a
	 * null style gives an empty object.
	 */
	private IJSONObject kmlStyleToProperties(Element style) {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		if (style != null) {
			Element lineStyle = getNamedChild(style, "LineStyle");
			if (lineStyle != null) {
				Element colorEl = getNamedChild(lineStyle, "color");
				if (colorEl != null) {
					Pair<String, Float> color = fromKMLColor(colorEl.getTextContent());
					properties.put("stroke-opacity", color.getSecond());
					properties.put("stroke", color.getFirst());
				}
				Element widthEl = getNamedChild(lineStyle, "width");
				if (widthEl != null) {
					// Widths are truncated, so 2.9 becomes 2; a value that is not a number throws.
					properties.put("stroke-width", (int) Double.parseDouble(widthEl.getTextContent()));
				}
			}

			Element polyStyle = getNamedChild(style, "PolyStyle");
			if (polyStyle != null) {
				Element colorEl = getNamedChild(polyStyle, "color");
				if (colorEl != null) {
					Pair<String, Float> color = fromKMLColor(colorEl.getTextContent());
					properties.put("fill-opacity", color.getSecond());
					properties.put("fill", color.getFirst());
					properties.put("stroke", color.getFirst()); // outline uses the fill color too
				}
			}

			Element iconStyle = getNamedChild(style, "IconStyle");
			if (iconStyle != null) {
				Element icon = getNamedChild(iconStyle, "Icon");
				if (icon != null) {
					Element href = getNamedChild(icon, "href");
					if (href != null) {
						// The href text is stored as it is, with no mapping to this app's symbol
						// names.
						properties.put("marker-symbol", href.getTextContent());
					}
				}
			}
		}

		return properties;
	}

	/**
	 * Resolves a style id to properties. It first tries a Style with that id, then a StyleMap
	 * whose first styleUrl points to a local "#id" Style. Results are cached for the whole parse,
	 * including the empty object for an unknown id, so each id is looked up only once.
	 */
	private IJSONObject kmlStyleForId(Element root, String id, Map<String, IJSONObject> cache) {
		IJSONObject cachedStyle = cache.get(id);
		if (cachedStyle != null) return cachedStyle;
		IJSONObject style = RuntimeProperties.getJSONProvider().getJSONObject();
		Element styleEl = getElementById(root, "Style", id);
		if (styleEl != null) {
			style = kmlStyleToProperties(styleEl);
		} else {
			Element styleMap = getElementById(root, "StyleMap", id);
			if (styleMap != null) {
				// A StyleMap with no styleUrl throws at getTextContent; the error is logged and
				// the empty style is cached.
				try {
					Element styleUrlEl = (Element)styleMap.getElementsByTagName("styleUrl").item(0);
					String styleUrl = styleUrlEl.getTextContent();
					if (styleUrl.startsWith("#")) {
						styleEl = getElementById(root, "Style", styleUrl.substring(1));
						// A styleUrl that names a missing Style passes null, which gives empty
						// properties.
						style = kmlStyleToProperties(styleEl);
					}
				} catch (Exception e) {
					logger.e("", e);
				}
			}
		}

		// The same object is returned for every placemark with this id, so callers copy its
		// entries with putAll instead of changing it.
		cache.put(id, style);
		return style;
	}

	/**
	 * Collects name, description and style for one placemark; an inline Style wins, and the
	 * styleUrl is then not read. With includeExtended, the TimeStamp text and each ExtendedData
	 * value are added last, so a Data entry named "title" replaces the name.
	 */
	private IJSONObject kmlPlacemarkToProperties(Element element, Element root, Map<String, IJSONObject> styleCache, boolean includeExtended) {
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		Element nameEl = getNamedChild(element, "name");
		if (nameEl != null) {
			properties.put("title", nameEl.getTextContent());
		}
		Element descEl = getNamedChild(element, "description");
		if (descEl != null) {
			properties.put("description", descEl.getTextContent());
		}

		Element inlineStyle = getNamedChild(element, "Style");
		if (inlineStyle != null) {
			IJSONObject styleProps = kmlStyleToProperties(inlineStyle);
			properties.putAll(styleProps);
		} else {
			Element styleUrlEl = getNamedChild(element, "styleUrl");
			if (styleUrlEl != null) {
				String styleUrl = styleUrlEl.getTextContent();
				if (styleUrl != null && styleUrl.startsWith("#")) {
					IJSONObject style = kmlStyleForId(root, styleUrl.substring(1), styleCache);
					properties.putAll(style);
				}
			}
		}

		if (includeExtended) {
			Element timeStamp = getNamedChild(element, "TimeStamp");
			if (timeStamp != null) {
				properties.put("timestamp", timeStamp.getTextContent().trim());
			}
			Element extendedData = getNamedChild(element, "ExtendedData");
			if (extendedData != null) {
				NodeList dataElements = extendedData.getElementsByTagName("Data");
				// getElementsByTagName also finds Data nested deeper; a Data without a value child
				// adds nothing.
				for (int i = 0; i < dataElements.getLength(); i++) {
					Element data = (Element)dataElements.item(i);
					Element dataValue = getNamedChild(data, "value");
					if (dataValue != null) {
						properties.put(data.getAttribute("name"), dataValue.getTextContent());
					}
				}
			}
		}
		return properties;
	}

	/**
	 * Builds the geometry for a placemark or for a MultiGeometry child. A gx:Track child becomes a
	 * LineString from its gx:coord values, but a coordinates element anywhere below replaces it.
	 * When neither is found the result has no geometry, and callers drop such features.
	 */
	private IJSONObject getKmlFeature(Element element) {
		IJSONObject feature = RuntimeProperties.getJSONProvider().getJSONObject();

		// try to parse as gx:Track
		NodeList children = element.getChildNodes();
		for (int i = 0, m=children.getLength(); i < m; i++) {
			try {
				// Whitespace text nodes fail this cast; the exception is swallowed and the loop
				// moves on, which is how children that are not elements are skipped.
				Element child = (Element)children.item(i);
				if (!"gx:Track".equals(child.getNodeName())) {
					continue;
				}
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "LineString");
				IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
				NodeList pointNodes = child.getChildNodes();
				for(int j = 0, n=pointNodes.getLength(); j < n; j++) {
					try {
						Element pointNode = (Element)pointNodes.item(j);
						if ("gx:coord".equals(pointNode.getNodeName())) {
							String coordStr = pointNode.getTextContent();
							// gx:coord holds "lon lat alt" separated by single spaces. The
							// altitude is dropped, and a malformed entry is skipped by the catch.
							String[] parts = coordStr.split(" ");
							IJSONArray coordinate = RuntimeProperties.getJSONProvider().getJSONArray();
							coordinate.add(Double.parseDouble(parts[0]));
							coordinate.add(Double.parseDouble(parts[1]));
							coordinates.add(coordinate);
						}
					} catch (Exception e) {

					}
				}
				try {
					geometry.put("coordinates", coordinates);
					feature.put("geometry", geometry);
				} catch (Exception e) {}
			} catch (Exception e) {

			}
		}

		// Only the first coordinates element below is read, so for a polygon with holes only the
		// ring listed first is used.
		NodeList coordEls = element.getElementsByTagName("coordinates");
		if (coordEls.getLength() > 0) {
			String coordinateString = coordEls.item(0).getTextContent();
			// For example, " -122.1, 37.4,0\n -122.2,37.5,0 " becomes "-122.1,37.4,0
			// -122.2,37.5,0" after the comma, trim and newline steps. Splitting on single spaces
			// leaves an empty token between the tuples, which the loops below skip.
			coordinateString = coordinateString.replaceAll(",\\s+", ",").trim();
			coordinateString = coordinateString.replaceAll("\n", " ");
			String[] coordList = coordinateString.split(" ");

			// getElementsByTagName looks only below element, so the tag-name test is needed when
			// element is itself a LineString, as a MultiGeometry child can be. The order of the
			// tests decides the type: a LineString is found before a ring, and a ring before a
			// point.
			if(element.getElementsByTagName("LineString").getLength() > 0 || "LineString".equals(element.getTagName())) {
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "LineString");
				IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
				for(int i=0; i<coordList.length;i++)
					if (coordList[i] != null && coordList[i].length() > 0)
						coordinates.add(kmlCoordStrToCoordinates(coordList[i]));
				geometry.put("coordinates", coordinates);
				feature.put("geometry", geometry);
			} else if (element.getElementsByTagName("LinearRing").getLength() > 0) {
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "Polygon");
				IJSONArray rings = RuntimeProperties.getJSONProvider().getJSONArray();
				IJSONArray coordinates = RuntimeProperties.getJSONProvider().getJSONArray();
				for(int i=0; i<coordList.length;i++)
					if (coordList[i] != null && coordList[i].length() > 0)
						coordinates.add(kmlCoordStrToCoordinates(coordList[i]));
				rings.add(coordinates);
				geometry.put("coordinates", rings);
				feature.put("geometry", geometry);
			} else if (element.getElementsByTagName("Point").getLength() > 0 || "Point".equals(element.getTagName())) {
				IJSONObject geometry = RuntimeProperties.getJSONProvider().getJSONObject();
				geometry.put("type", "Point");
				// Only the first tuple is used.
				geometry.put("coordinates", kmlCoordStrToCoordinates(coordList[0]));
				feature.put("geometry", geometry);
			}
		}

		return feature;

	}

	// includeExtended slurps in TimeStamp and ExtendedData from each feature if present
	public IJSONArray parseKML(Element element, boolean includeExtended) {

		// Reads every Placemark at any depth, including those inside folders, in document order;
		// the style cache lasts for this one call.
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		NodeList placemarks = element.getElementsByTagName("Placemark");
		Map<String, IJSONObject> styleCache = new HashMap<>();
		for (int ix = 0, len=placemarks.getLength(); ix < len; ix++) {
			Element placemark = (Element)placemarks.item(ix);
			
			NodeList multis = placemark.getElementsByTagName("MultiGeometry");

			// Only the first MultiGeometry is used. Each of its element children becomes its own
			// feature with a fresh copy of the placemark's properties, so a titled polygon
			// exported by toKML comes back as a Point and a Polygon with the same title.
			if(multis.getLength() > 0) {
				Node multi = multis.item(0);
				NodeList children = multi.getChildNodes();

				for (int jx = 0, clen=children.getLength(); jx < clen; jx++) {
					Node childNode = children.item(jx);
					if (childNode instanceof Element) {
						Element childElement = (Element)childNode;
						IJSONObject feature = getKmlFeature(childElement);
						if(feature.has("geometry", true)) {
							IJSONObject props = kmlPlacemarkToProperties(placemark, element, styleCache, includeExtended);
							feature.put("properties", props);
							// The name is also stored under "name", next to the "title" that
							// kmlPlacemarkToProperties sets; the description is written again with
							// the same text.
							Element childNameEl = getNamedChild(placemark, "name");
							if(childNameEl != null)
								props.put("name", childNameEl.getTextContent());
							Element childDescEl = getNamedChild(placemark, "description");
							if(childDescEl != null)
								props.put("description", childDescEl.getTextContent());
							features.add(feature);
						}
					}
				}

			} else {
				IJSONObject feature = getKmlFeature(placemark);
				// Placemarks with no readable geometry are dropped.
				if(feature.has("geometry", true)) {
					IJSONObject props = kmlPlacemarkToProperties(placemark, element, styleCache, includeExtended);
					feature.put("properties", props);
					Element childNameEl = getNamedChild(placemark, "name");
					if(childNameEl != null)
						props.put("name", childNameEl.getTextContent());
					Element childDescEl = getNamedChild(placemark, "description");
					if(childDescEl != null)
						props.put("description", childDescEl.getTextContent());
					features.add(feature);
				}
			}
		}
		
		return features;
	}
	
}
