/*
 * Draws line and path samples by writing small SVG documents and handing them to the image
 * provider, and supplies a small rasterizer for such documents. Rasterizing parses the XML, maps
 * the viewBox onto the pixel grid, then walks the element tree. Each shape element becomes one or
 * more point lists, with curves flattened, and these are filled and stroked through a shared
 * pipeline. That pipeline turns polygons into per-pixel coverage by scanning four subsample rows
 * per pixel, then composites a colour over the pixel matrix in proportion to that coverage.
 * Strokes are built as unions of rectangles and circles and are filled by the same pipeline.
 */
package org.welvavio.common.imaging;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;

import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SVG images: the path and line-pattern images the map asks for, and a plain renderer the image
 * providers use for fromSVG. The renderer knows the svg root (width, height, viewBox, color), g,
 * path (M L H V C S Q T Z, arcs drawn as straight lines), circle, ellipse, rect, line, polyline
 * and polygon, painted with fill, stroke, stroke-width and the opacity attributes; fill is
 * nonzero, joins and caps are round. Colours are #rgb, #rrggbb, none or currentColor.
 */
@Singleton
public class SVGProvider {
	/**
	 * Sample rows per pixel row when measuring coverage. Each sample adds at most 1/4 to a pixel,
	 * so a pixel covered by all four reaches 1.
	 */
	private static final int SUBSAMPLES = 4;
	/**
	 * Upper bound in pixels on each side of a path image. Larger paths are cut off rather than
	 * scaled, since the viewBox keeps the same size.
	 */
	private static final int MAX_IMAGE_SIZE = 1024;
	/**
	 * Size of a line-pattern sample; the line runs along the middle, at y = 4.
	 */
	private static final int PATTERN_WIDTH = 64;
	private static final int PATTERN_HEIGHT = 8;

	private final ImageProvider imageProvider;

	@Inject
	public SVGProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}

	/** An SVG document drawn on an image of the given size. */
	public DrawableImage render(String svg, int width, int height) {
		return imageProvider.fromSVG(svg, width, height);
	}

	/**
	 * A path drawn as a line, on an image just large enough for it.
	 *
	 * @param path SVG path data in pixels
	 * @param color hex colour, with or without "#"
	 */
	public DrawableImage getPathImage(String path, String color, int weight) {
		List<double[]> subpaths = parsePath(path);
		double[] bounds = bounds(subpaths);
		if (bounds == null) return null;
		// Half the stroke width plus one pixel on every side, so round ends and soft edges stay
		// inside. Weight 4 gives a margin of 3, so a path spanning x 0..10 gets width 16 and a
		// viewBox starting at -3.
		double margin = Math.max(1, weight) / 2.0 + 1;
		int width = Math.min(MAX_IMAGE_SIZE, (int) Math.ceil(bounds[2] - bounds[0] + 2 * margin));
		int height = Math.min(MAX_IMAGE_SIZE, (int) Math.ceil(bounds[3] - bounds[1] + 2 * margin));
		// The viewBox has the image's own size, so one path unit stays one pixel; it is only
		// shifted so that the bounds plus margin start at the origin.
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
				+ "\" viewBox=\"" + num(bounds[0] - margin) + " " + num(bounds[1] - margin) + " " + width + " " + height + "\">"
				+ "<path d=\"" + escape(path) + "\" fill=\"none\" stroke=\"" + escape(hexColor(color)) + "\" stroke-width=\"" + Math.max(1, weight) + "\"/></svg>";
		return imageProvider.fromSVG(svg, width, height);
	}

	/**
	 * A sample of a line pattern: a black horizontal line with the pattern's dashes.
	 *
	 * @param pattern solid, dash, dot or dashdot, or dash and gap lengths in pixels, e.g. "6,3"
	 */
	public DrawableImage getPatternImage(String pattern) {
		double[] dashes = dashes(pattern);
		StringBuilder d = new StringBuilder();
		double y = PATTERN_HEIGHT / 2.0;
		// A solid pattern is one line across the whole width.
		if (dashes == null) {
			d.append("M0 ").append(num(y)).append(" H").append(PATTERN_WIDTH);
		} else {
			double x = 0;
			// Lengths alternate dash, gap, dash and so on; even indexes are drawn and odd ones
			// only move x. For dash {8, 4} this gives M1 4 H7, then x reaches 12, then M13 4 H19,
			// and so on up to 64. Math.max keeps the end from falling before the start, so a
			// 2-pixel dot becomes a zero-length line at x = 1.
			for (int i = 0; x < PATTERN_WIDTH; i++) {
				double length = dashes[i % dashes.length];
				// the round ends reach a half width past each end
				if (i % 2 == 0) d.append("M").append(num(x + 1)).append(' ').append(num(y)).append(" H").append(num(Math.max(x + 1, Math.min(PATTERN_WIDTH, x + length) - 1))).append(' ');
				x += length;
			}
		}
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + PATTERN_WIDTH + "\" height=\"" + PATTERN_HEIGHT + "\">"
				+ "<path d=\"" + d.toString().trim() + "\" fill=\"none\" stroke=\"#000000\" stroke-width=\"2\"/></svg>";
		return imageProvider.fromSVG(svg, PATTERN_WIDTH, PATTERN_HEIGHT);
	}

	/** Dash and gap lengths, or null for a solid line. */
	private static double[] dashes(String pattern) {
		// Null, empty and solid all mean an unbroken line.
		if (pattern == null || pattern.isEmpty() || "solid".equals(pattern)) return null;
		switch (pattern) {
			case "dash": return new double[] {8, 4};
			case "dot": return new double[] {2, 4};
			case "dashdot": return new double[] {8, 4, 2, 4};
		}
		// Any other text is read as numbers split by commas or spaces. Each number is raised to at
		// least 1 so the drawing loop always moves forward, and a non-number throws
		// NumberFormatException.
		String[] parts = pattern.split("[,\\s]+");
		double[] lengths = new double[parts.length];
		for (int i = 0; i < parts.length; i++) lengths[i] = Math.max(1, Double.parseDouble(parts[i]));
		return lengths;
	}

	/**
	 * Renders an SVG document onto a transparent image of the given size, its viewBox (else its
	 * width and height) stretched over the whole image.
	 */
	public static PixelMatrix rasterize(String svg, int width, int height) {
		// Shapes composite onto this matrix in document order, so later elements paint over
		// earlier ones.
		PixelMatrix matrix = new PixelMatrix(width, height);
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is off, so tags are matched by their names as written; a
			// prefixed tag such as svg:path is not recognised.
			factory.setNamespaceAware(false);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			// Any parsing failure reaches the caller as IllegalArgumentException.
			throw new IllegalArgumentException("Unreadable SVG", e);
		}
		double[] box = null;
		if (root.hasAttribute("viewBox")) {
			String[] parts = root.getAttribute("viewBox").trim().split("[,\\s]+");
			box = new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
		} else {
			// Without a viewBox, the width and height attributes set the user space, and the image
			// size stands in for either one that is missing.
			box = new double[] {0, 0, length(root.getAttribute("width"), width), length(root.getAttribute("height"), height)};
		}
		// {scaleX, scaleY, offsetX, offsetY}, where a point maps to x * scaleX + offsetX. viewBox
		// -3 -3 16 16 on a 16 by 16 image gives {1, 1, 3, 3}, and 0 0 24 24 on 48 by 48 gives {2,
		// 2, 0, 0}. Nested elements reuse this one transform.
		double[] transform = {width / box[2], height / box[3], -box[0] * width / box[2], -box[1] * height / box[3]};
		render(matrix, root, new Style(), transform);
		return matrix;
	}

	/**
	 * Draws one element, and for svg and g its children. The style is merged before the tag check
	 * so that group attributes reach the children; unknown tags draw nothing.
	 */
	private static void render(PixelMatrix matrix, Element element, Style parent, double[] transform) {
		Style style = parent.inherit(element);
		String name = element.getTagName();
		if ("svg".equals(name) || "g".equals(name)) {
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) render(matrix, (Element) node, style, transform);
			}
			return;
		}
		// Shape points are in user units and are mapped to pixels before filling and stroking.
		List<double[]> shape = shape(element);
		if (shape == null) return;
		// Lines and polylines are open: they are never filled, and their strokes are not joined
		// back to the first point.
		boolean closed = !"polyline".equals(name) && !"line".equals(name);
		List<double[]> device = new ArrayList<>();
		for (double[] points : shape) {
			double[] mapped = new double[points.length];
			for (int i = 0; i < points.length; i += 2) {
				mapped[i] = points[i] * transform[0] + transform[2];
				mapped[i + 1] = points[i + 1] * transform[1] + transform[3];
			}
			device.add(mapped);
		}
		int[] fill = style.fill();
		if (closed && fill != null) {
			paint(matrix, coverage(device, matrix.getWidth(), matrix.getHeight()), fill, style.opacity * style.fillOpacity);
		}
		int[] stroke = style.stroke();
		if (stroke != null && style.strokeWidth > 0) {
			// Stroke width scales with the geometric mean of the two scales, so scales 2 and 0.5
			// keep a width of 1.
			double width = style.strokeWidth * Math.sqrt(Math.abs(transform[0] * transform[1]));
			List<double[]> outline = new ArrayList<>();
			// a closed path already ends where it started
			for (double[] points : device) strokeOutline(outline, points, closed && !"path".equals(name), width);
			// The union of all stroke pieces is covered once, so where rectangles and circles
			// overlap the colour is not laid on twice.
			paint(matrix, coverage(outline, matrix.getWidth(), matrix.getHeight()), stroke, style.opacity * style.strokeOpacity);
		}
	}

	/**
	 * Draws a line of the given width through the points, x0, y0, x1, y1, ... in pixels, with
	 * round joins and ends.
	 *
	 * @param closed whether the line goes on from the last point back to the first
	 * @param argb {alpha, red, green, blue}
	 */
	public static void stroke(PixelMatrix matrix, double[] points, boolean closed, double width, int[] argb) {
		// Builds the outline, then composites its coverage, taking argb[0] / 255 as the opacity.
		List<double[]> outline = new ArrayList<>();
		strokeOutline(outline, points, closed, width);
		paint(matrix, coverage(outline, matrix.getWidth(), matrix.getHeight()), new int[] {argb[1], argb[2], argb[3]}, argb[0] / 255.0);
	}

	/**
	 * How much of each pixel the polygons cover, 0..1, under the nonzero rule.
	 *
	 * @param polygons each x0, y0, x1, y1, ... in pixels, implicitly closed
	 */
	private static float[] coverage(List<double[]> polygons, int width, int height) {
		// Crossings, windings and order are sized to the edge count, which is the most edges one
		// scan line can cross.
		float[] cover = new float[width * height];
		List<double[]> edges = new ArrayList<>();
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] points : polygons) {
			int n = points.length / 2;
			for (int i = 0; i < n; i++) {
				double x0 = points[2 * i], y0 = points[2 * i + 1];
				double x1 = points[2 * ((i + 1) % n)], y1 = points[2 * ((i + 1) % n) + 1];
				// Horizontal edges are never crossed by a scan line, so they are left out.
				if (y0 == y1) continue;
				edges.add(new double[] {x0, y0, x1, y1});
				minY = Math.min(minY, Math.min(y0, y1));
				maxY = Math.max(maxY, Math.max(y0, y1));
			}
		}
		double[] crossings = new double[edges.size()];
		int[] windings = new int[edges.size()];
		Integer[] order = new Integer[edges.size()];
		// Only rows between the lowest and highest edge, clipped to the image, are scanned. With
		// no edges the start row exceeds the last row and nothing runs.
		int lastRow = Math.min(height - 1, (int) Math.ceil(maxY));
		for (int row = Math.max(0, (int) Math.floor(minY)); row <= lastRow; row++) {
			for (int sub = 0; sub < SUBSAMPLES; sub++) {
				// Samples sit at the centres of four equal bands: y = row + 0.125, 0.375, 0.625
				// and 0.875.
				double y = row + (sub + 0.5) / SUBSAMPLES;
				int count = 0;
				for (double[] edge : edges) {
					double top = Math.min(edge[1], edge[3]);
					double bottom = Math.max(edge[1], edge[3]);
					// The half-open test top <= y < bottom keeps a vertex that the outline passes
					// straight through from being counted twice.
					if (y < top || y >= bottom) continue;
					crossings[count] = edge[0] + (y - edge[1]) * (edge[2] - edge[0]) / (edge[3] - edge[1]);
					// Downward edges, with y growing, count +1, and upward edges count -1.
					windings[count] = edge[3] > edge[1] ? 1 : -1;
					order[count] = count;
					count++;
				}
				if (count == 0) continue;
				// Indexes are sorted rather than values, so each crossing keeps its winding; the
				// comparator needs Integer boxes.
				Arrays.sort(order, 0, count, (a, b) -> Double.compare(crossings[a], crossings[b]));
				int winding = 0;
				// Walking left to right, the winding sum after each crossing tells whether the gap
				// to the next crossing is inside, and any nonzero sum is inside. Two overlapping
				// squares turning the same way give sums 1, 2, 1, 0, so the overlap is filled once
				// rather than left empty.
				for (int k = 0; k < count - 1; k++) {
					winding += windings[order[k]];
					if (winding != 0) span(cover, row * width, width, crossings[order[k]], crossings[order[k + 1]]);
				}
			}
		}
		return cover;
	}

	/** Adds one subsample row's span [from, to) to a row of coverage. */
	private static void span(float[] cover, int offset, int width, double from, double to) {
		from = Math.max(0, from);
		to = Math.min(width, to);
		if (to <= from) return;
		int first = (int) from;
		int last = Math.min(width - 1, (int) Math.ceil(to) - 1);
		for (int x = first; x <= last; x++) {
			double overlap = Math.min(to, x + 1) - Math.max(from, x);
			if (overlap > 0) cover[offset + x] += (float) (overlap / SUBSAMPLES);
		}
	}

	/** Composites a colour over the image where covered, source over destination. */
	private static void paint(PixelMatrix matrix, float[] cover, int[] rgb, double opacity) {
		int width = matrix.getWidth();
		int[] pixel = new int[4];
		for (int i = 0; i < cover.length; i++) {
			// Coverage is clamped to 1 before opacity is applied, and uncovered pixels are
			// skipped.
			double a = Math.min(1, cover[i]) * opacity;
			if (a <= 0) continue;
			int x = i % width, y = i / width;
			matrix.getPixel(x, y, pixel);
			double below = pixel[0] / 255.0;
			// Source-over alpha, with each side's colour weighted by its share and divided back by
			// the resulting alpha. Red at a = 0.5 over opaque white gives alpha 255 and green (0 *
			// 0.5 + 255 * 0.5) / 1, which rounds to 128.
			double out = a + below * (1 - a);
			int[] mixed = new int[4];
			mixed[0] = (int) Math.round(out * 255);
			for (int c = 0; c < 3; c++) {
				mixed[c + 1] = out == 0 ? 0 : (int) Math.round((rgb[c] * a + pixel[c + 1] * below * (1 - a)) / out);
			}
			matrix.setPixel(x, y, mixed);
		}
	}

	/** Appends the polygons whose union is a line along the points, with round joins and ends. */
	private static void strokeOutline(List<double[]> outline, double[] points, boolean closed, double width) {
		double half = width / 2;
		int n = points.length / 2;
		// An open line of n points has n - 1 segments; a closed one adds the segment from the last
		// point back to the first.
		int segments = closed ? n : n - 1;
		for (int i = 0; i < segments; i++) {
			double x0 = points[2 * i], y0 = points[2 * i + 1];
			double x1 = points[2 * ((i + 1) % n)], y1 = points[2 * ((i + 1) % n) + 1];
			double length = Math.hypot(x1 - x0, y1 - y0);
			// Repeated points give no direction, so they add no rectangle; their circle still
			// comes from the loop below.
			if (length == 0) continue;
			// (nx, ny) is the segment's unit normal times half the width. Segment (0,0)-(10,0) at
			// width 2 gives (0, 1), so the rectangle runs from y -1 to y 1.
			double nx = -(y1 - y0) / length * half, ny = (x1 - x0) / length * half;
			outline.add(counterClockwise(new double[] {x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny}));
		}
		// A circle of the stroke's radius at every point forms both the round joins and the round
		// ends, and a single point becomes a dot.
		for (int i = 0; i < n; i++) {
			outline.add(counterClockwise(ellipse(points[2 * i], points[2 * i + 1], half, half)));
		}
	}

	/** The same polygon turning one way, so that a union of them is filled by the nonzero rule. */
	private static double[] counterClockwise(double[] points) {
		// Shoelace sum, which is twice the signed area. Polygons with a negative sum are reversed,
		// so all pieces share one winding sign and cannot cancel each other under the nonzero
		// rule.
		double area = 0;
		int n = points.length / 2;
		for (int i = 0; i < n; i++) {
			area += points[2 * i] * points[2 * ((i + 1) % n) + 1] - points[2 * ((i + 1) % n)] * points[2 * i + 1];
		}
		if (area >= 0) return points;
		double[] reversed = new double[points.length];
		for (int i = 0; i < n; i++) {
			reversed[2 * i] = points[2 * (n - 1 - i)];
			reversed[2 * i + 1] = points[2 * (n - 1 - i) + 1];
		}
		return reversed;
	}

	/** The outline of a shape element in user units, one point list per subpath, or null. */
	private static List<double[]> shape(Element element) {
		// Missing attributes read as 0. Rect corner radii are not read, so rectangles keep square
		// corners.
		switch (element.getTagName()) {
			case "path":
				return parsePath(element.getAttribute("d"));
			case "circle": {
				double r = number(element, "r");
				return single(ellipse(number(element, "cx"), number(element, "cy"), r, r));
			}
			case "ellipse":
				return single(ellipse(number(element, "cx"), number(element, "cy"), number(element, "rx"), number(element, "ry")));
			case "rect": {
				double x = number(element, "x"), y = number(element, "y");
				double w = number(element, "width"), h = number(element, "height");
				return single(new double[] {x, y, x + w, y, x + w, y + h, x, y + h});
			}
			case "line":
				return single(new double[] {number(element, "x1"), number(element, "y1"), number(element, "x2"), number(element, "y2")});
			case "polyline":
			case "polygon": {
				String[] parts = element.getAttribute("points").trim().split("[,\\s]+");
				// An odd count of numbers drops the last one, so points stay in x, y pairs.
				double[] points = new double[parts.length / 2 * 2];
				for (int i = 0; i < points.length; i++) points[i] = Double.parseDouble(parts[i]);
				return single(points);
			}
			default:
				return null;
		}
	}

	/**
	 * Wraps one point list as the one-subpath list that shape returns.
	 */
	private static List<double[]> single(double[] points) {
		List<double[]> list = new ArrayList<>();
		list.add(points);
		return list;
	}

	private static double[] ellipse(double cx, double cy, double rx, double ry) {
		// About two points per pixel of the larger radius, kept between 12 and 96: radius 3 gives
		// 12, radius 10 gives 20 and radius 100 gives 96.
		int steps = Math.max(12, Math.min(96, (int) Math.ceil(Math.max(rx, ry) * 2)));
		double[] points = new double[steps * 2];
		for (int i = 0; i < steps; i++) {
			double angle = 2 * Math.PI * i / steps;
			points[2 * i] = cx + rx * Math.cos(angle);
			points[2 * i + 1] = cy + ry * Math.sin(angle);
		}
		return points;
	}

	/** The subpaths of SVG path data as point lists, curves flattened. */
	static List<double[]> parsePath(String d) {
		// A subpath is kept only when it has at least two points (more than two coordinates), so a
		// lone move adds nothing.
		List<double[]> subpaths = new ArrayList<>();
		if (d == null) return subpaths;
		PathTokens tokens = new PathTokens(d);
		List<Double> current = new ArrayList<>();
		double x = 0, y = 0, startX = 0, startY = 0, controlX = 0, controlY = 0;
		char command = 0, previous = 0;
		while (tokens.more()) {
			if (tokens.atCommand()) command = tokens.command();
			else if (command == 0) throw new IllegalArgumentException("Path data must start with a command: " + d);
			boolean relative = Character.isLowerCase(command);
			// Relative commands add to the current point as it stood before the command's numbers
			// are read.
			double ox = relative ? x : 0, oy = relative ? y : 0;
			switch (Character.toUpperCase(command)) {
				case 'M':
					if (current.size() > 2) subpaths.add(toArray(current));
					current = new ArrayList<>();
					x = ox + tokens.number();
					y = oy + tokens.number();
					startX = x;
					startY = y;
					add(current, x, y);
					// further pairs after a move are lines
					command = relative ? 'l' : 'L';
					break;
				case 'L':
					x = ox + tokens.number();
					y = oy + tokens.number();
					add(current, x, y);
					break;
				case 'H':
					x = ox + tokens.number();
					add(current, x, y);
					break;
				case 'V':
					y = oy + tokens.number();
					add(current, x, y);
					break;
				case 'C':
				case 'S': {
					double x1, y1;
					if (Character.toUpperCase(command) == 'C') {
						x1 = ox + tokens.number();
						y1 = oy + tokens.number();
					} else {
						// S reflects the last control point through the current point only after a
						// C or S; otherwise its first control point is the current point. After a
						// C ending at (10, 0) with second control point (8, 2), the reflection is
						// (12, -2).
						boolean smooth = "CS".indexOf(Character.toUpperCase(previous)) >= 0;
						x1 = smooth ? 2 * x - controlX : x;
						y1 = smooth ? 2 * y - controlY : y;
					}
					double x2 = ox + tokens.number(), y2 = oy + tokens.number();
					double ex = ox + tokens.number(), ey = oy + tokens.number();
					// Each cubic is flattened into 16 points at t = 1/16 through 1; the start
					// point is already in the list.
					for (int i = 1; i <= 16; i++) {
						double t = i / 16.0, u = 1 - t;
						add(current, u * u * u * x + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * ex,
								u * u * u * y + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * ey);
					}
					controlX = x2;
					controlY = y2;
					x = ex;
					y = ey;
					break;
				}
				case 'Q':
				case 'T': {
					double x1, y1;
					if (Character.toUpperCase(command) == 'Q') {
						x1 = ox + tokens.number();
						y1 = oy + tokens.number();
					} else {
						boolean smooth = "QT".indexOf(Character.toUpperCase(previous)) >= 0;
						x1 = smooth ? 2 * x - controlX : x;
						y1 = smooth ? 2 * y - controlY : y;
					}
					double ex = ox + tokens.number(), ey = oy + tokens.number();
					for (int i = 1; i <= 16; i++) {
						double t = i / 16.0, u = 1 - t;
						add(current, u * u * x + 2 * u * t * x1 + t * t * ex, u * u * y + 2 * u * t * y1 + t * t * ey);
					}
					// The single quadratic control point is kept so that a following T can reflect
					// it.
					controlX = x1;
					controlY = y1;
					x = ex;
					y = ey;
					break;
				}
				case 'A':
					// Arc radii, rotation and the two flags are read and dropped; only the end
					// point is used.
					for (int i = 0; i < 5; i++) tokens.number();
					x = ox + tokens.number();
					y = oy + tokens.number();
					add(current, x, y);
					break;
				case 'Z':
					// Closing adds the start point as a real point and begins a new list there, so
					// drawing after Z continues from the subpath's start.
					add(current, startX, startY);
					x = startX;
					y = startY;
					if (current.size() > 2) subpaths.add(toArray(current));
					current = new ArrayList<>();
					add(current, x, y);
					break;
				default:
					throw new IllegalArgumentException("Unknown path command " + command);
			}
			// After M this records L or l, since command was switched above.
			previous = command;
		}
		if (current.size() > 2) subpaths.add(toArray(current));
		return subpaths;
	}

	private static void add(List<Double> points, double x, double y) {
		points.add(x);
		points.add(y);
	}

	private static double[] toArray(List<Double> points) {
		double[] array = new double[points.size()];
		for (int i = 0; i < array.length; i++) array[i] = points.get(i);
		return array;
	}

	/** {minX, minY, maxX, maxY}, or null when there are no points. */
	private static double[] bounds(List<double[]> subpaths) {
		double[] bounds = null;
		for (double[] points : subpaths) {
			for (int i = 0; i < points.length; i += 2) {
				if (bounds == null) bounds = new double[] {points[i], points[i + 1], points[i], points[i + 1]};
				bounds[0] = Math.min(bounds[0], points[i]);
				bounds[1] = Math.min(bounds[1], points[i + 1]);
				bounds[2] = Math.max(bounds[2], points[i]);
				bounds[3] = Math.max(bounds[3], points[i + 1]);
			}
		}
		return bounds;
	}

	private static double number(Element element, String attribute) {
		return length(element.getAttribute(attribute), 0);
	}

	private static double length(String value, double fallback) {
		if (value == null || value.isEmpty()) return fallback;
		// Only a px suffix is stripped before parsing.
		return Double.parseDouble(value.replace("px", "").trim());
	}

	private static String num(double value) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the device locale; a comma
		// would split the number in SVG.
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String hexColor(String color) {
		if (color == null || color.isEmpty()) return "#000000";
		return color.startsWith("#") ? color : "#" + color;
	}

	/**
	 * Escapes the characters that would end or break a double-quoted attribute value.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	/** {red, green, blue}, or null for none. */
	static int[] parseColor(String value, int[] currentColor) {
		value = value.trim();
		if ("none".equals(value)) return null;
		if ("currentColor".equals(value)) return currentColor;
		if (value.startsWith("#")) {
			String hex = value.substring(1);
			// #f80 expands to ff8800; any digits beyond six are ignored.
			if (hex.length() == 3) hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			int rgb = Integer.parseInt(hex.substring(0, 6), 16);
			return new int[] {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
		}
		// Only black and white are known by name, and other names throw.
		switch (value) {
			case "black": return new int[] {0, 0, 0};
			case "white": return new int[] {255, 255, 255};
			default: throw new IllegalArgumentException("Unknown colour " + value);
		}
	}

	/** The painting attributes in force on an element, inherited from its parents. */
	private static class Style {
		String color = "black";
		/**
		 * These defaults match SVG: shapes are filled black and not stroked until an attribute
		 * says otherwise.
		 */
		String fill = "black";
		String stroke = "none";
		double strokeWidth = 1;
		double opacity = 1;
		double fillOpacity = 1;
		double strokeOpacity = 1;

		Style inherit(Element element) {
			Style style = new Style();
			style.color = attribute(element, "color", color);
			style.fill = attribute(element, "fill", fill);
			style.stroke = attribute(element, "stroke", stroke);
			// stroke-width goes through length, so 2px and 2 read alike.
			style.strokeWidth = length(attribute(element, "stroke-width", null), strokeWidth);
			// Opacity multiplies down the tree, while fill-opacity and stroke-opacity are
			// inherited and replaced rather than multiplied.
			style.opacity = opacity * Double.parseDouble(attribute(element, "opacity", "1"));
			style.fillOpacity = Double.parseDouble(attribute(element, "fill-opacity", Double.toString(fillOpacity)));
			style.strokeOpacity = Double.parseDouble(attribute(element, "stroke-opacity", Double.toString(strokeOpacity)));
			return style;
		}

		int[] fill() {
			// The color attribute is read first and passed on as the value of currentColor.
			return parseColor(fill, parseColor(color, null));
		}

		int[] stroke() {
			return parseColor(stroke, parseColor(color, null));
		}

		private static String attribute(Element element, String name, String inherited) {
			return element.hasAttribute(name) ? element.getAttribute(name) : inherited;
		}
	}

	/** Reads path data: command letters and numbers, separated by spaces, commas or signs. */
	private static class PathTokens {
		private final String text;
		private int position;

		PathTokens(String text) {
			this.text = text;
		}

		private void skip() {
			while (position < text.length() && (Character.isWhitespace(text.charAt(position)) || text.charAt(position) == ',')) position++;
		}

		boolean more() {
			skip();
			return position < text.length();
		}

		boolean atCommand() {
			skip();
			char c = text.charAt(position);
			// Letters start commands, except e and E.
			return Character.isLetter(c) && c != 'e' && c != 'E';
		}

		char command() {
			skip();
			return text.charAt(position++);
		}

		double number() {
			skip();
			int start = position;
			// A sign is taken only at the start, so 10-5 reads as 10 and then -5.
			if (position < text.length() && (text.charAt(position) == '-' || text.charAt(position) == '+')) position++;
			boolean dot = false;
			while (position < text.length()) {
				char c = text.charAt(position);
				if (Character.isDigit(c)) {
					position++;
				} else if (c == '.' && !dot) {
					dot = true;
					position++;
				} else if ((c == 'e' || c == 'E') && position + 1 < text.length()) {
					position++;
					if (text.charAt(position) == '-' || text.charAt(position) == '+') position++;
				} else {
					break;
				}
			}
			// A spot with nothing numeric, such as a stray letter, throws and reports the offset.
			if (start == position) throw new IllegalArgumentException("Number expected in path data at " + start + ": " + text);
			return Double.parseDouble(text.substring(start, position));
		}
	}
}
