/*
 * Collects plotted pixels into polylines and later draws them. plot adds each pixel to an active
 * line whose head or tail lies within one pixel of it, joins two lines when the pixel touches
 * both, or starts a new line. setActiveRegion retires active lines whose two ends both fall
 * outside the given rectangle, keeping only those with at least min_length points. render retires
 * every line with an empty region, then smooths each finished line and draws it. Smoothing edits
 * the stored point lists in place.
 */
package org.welvavio.base.sightline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.welvavio.compatibility.DrawableImage;

class PenInkTracer {
	
	/**
	 * Retired lines with fewer points than this are dropped instead of being kept for drawing.
	 */
	private int min_length = 4;
	private List<List<int[]>> active = new LinkedList<List<int[]>>();
	private List<List<int[]>> finished = new LinkedList<List<int[]>>();

	public PenInkTracer() {
		
	}
	
	void render(DrawableImage gri, int pixelWidth) {
		int height = gri.getHeight();
		// A region of (-1,-1)-(-1,-1) contains no nonnegative point, so every active line is
		// retired before drawing.
		setActiveRegion(-1,  -1, -1, -1);
		for(List<int[]> line : finished) {
			trace(gri, line, pixelWidth, height);
		}
	}
	
	private void trace(DrawableImage gri, List<int[]> line, int pixelWidth, int height) {
		line = smooth(line);
		for(int i = 0; i < line.size() - 1; i++) { 
			int[] pt0 = line.get(i);
			int[] pt1 = line.get(i + 1);
			// Scales by pixelWidth and flips y so row 0 is at the bottom: with height 100 and
			// pixelWidth 2, point (3,5) maps to (6,89).
			gri.drawLine(pt0[0] * pixelWidth, height - pt0[1] * pixelWidth - 1, pt1[0] * pixelWidth, height - pt1[1] * pixelWidth - 1, 1.0f, new int[] {255, 0,0,0});
		}
	}
	
	/**
	 * Repeats until a pass changes nothing. The first pass always runs, and the straight-line pass
	 * runs only when the first pass removed nothing.
	 */
	private List<int[]> smooth(List<int[]> line) {
		if (line.size() < 2) { return line; }
		
		// trim points sharing an x or y coordinate with the last kept point
		boolean change = false;
		int[] last = new int[] {-1, -1};
		for(int i = 0; i < line.size() - 1; i++) {
			int[] pt = line.get(i);
			if (pt[0] == last[0] || pt[1] == last[1]) { line.set(i, null); change = true; } 
			else { last = pt; }
		}
		
		// trim straight lines
		if (!change && line.size() >= 4) { 
			// For each non-vertical segment, nulls the following points whose next segment has the
			// same slope: (0,0),(1,1),(2,2),(3,3),(5,4) becomes (0,0),(3,3),(5,4).
			for(int i = 0; i < line.size() - 3;) {
				int[] pt0 = line.get(i);
				int[] pt1 = line.get(++i);
				if (pt0 == null || pt1 == null) { continue; }
				if (pt0[0] == pt1[0]) { continue; }
				double slope = (double) (pt1[1] - pt0[1]) / (pt1[0] - pt0[0]);
				for(int j = i; j < line.size() - 1; j++) {
					int[] pt2 = line.get(j);
					int[] pt3 = line.get(j + 1);
					if (pt2[0] == pt3[0]) { break; }
					if ((double) (pt3[1] - pt2[1]) / (pt3[0] - pt2[0]) != slope) { break; }
					line.set(j, null);
					change = true; 
				}
			}
		}

		if (!change) { return line; }
		Iterator<int[]> i = line.iterator();
		while(i.hasNext()) {
			if (i.next() == null) { i.remove(); }
		}
		return smooth(line);
	}
	
	/**
	 * Returns 0 if the pixel is within one step (diagonals included) of the head, 1 if near the
	 * tail, else -1; the head is checked first.
	 */
	private int touches(List<int[]> line, int x, int y) {
		int[] p = line.get(0);
		if (Math.abs(x - p[0]) <= 1 && Math.abs(y - p[1]) <= 1) { return 0; }
		p = line.get(line.size() - 1);
		if (Math.abs(x - p[0]) <= 1 && Math.abs(y - p[1]) <= 1) { return 1; }
		return -1;
	}
	
	/**
	 * Inserting at index 0 point by point reverses line2, so its e2 end ends up next to line1's e1
	 * end.
	 */
	private void join(List<int[]> line1, List<int[]> line2, int e1, int e2) {
		for(int i = 0; i < line2.size(); i++) {
			int[] p = line2.get(e2 == 0 ? i : line2.size() - 1 - i);
			line1.add(e1 == 0 ? 0 : line1.size(), p);
		}
	}

	void setActiveRegion(int left, int top, int right, int bottom) {
		Iterator<List<int[]>> i = active.iterator();
		while(i.hasNext()) {
			List<int[]> line = i.next();
			boolean retain = false;
			int[] p = line.get(0);
			// Bounds are inclusive, and a line stays active if either of its ends is inside.
			if (p[0] >= left && p[0] <= right && p[1] >= top && p[1] <= bottom) {
				retain = true;
			}
			p = line.get(line.size() - 1);
			if (p[0] >= left && p[0] <= right && p[1] >= top && p[1] <= bottom) {
				retain = true;
			}
			if (!retain) {
				if (line.size() >= min_length) { finished.add(line); }
				i.remove();
			}
		}
	}

	void plot(int px, int py) {
		Iterator<List<int[]>> i = active.iterator();
		List<int[]> line = null;
		int idx = -1;
		while(i.hasNext()) {
			List<int[]> line2 = i.next();
			if (line == null) {
				idx = touches(line2, px, py);
				if (idx != -1) {
					// The pixel becomes the line's new head or tail, so a second touching line is
					// then joined at that end; only the first two touching lines are merged.
					line2.add(idx == 0 ? idx : line2.size(), new int[] {px, py});
					line = line2;
				}
			} else {
				int idx2 = touches(line2, px, py);
				if (idx2 != -1) {
					join(line, line2, idx, idx2);
					i.remove();
					break;
				}
			}
		}
		if (line == null) {
			line = new ArrayList<int[]>();
			line.add(new int[] {px, py});
			active.add(line);
		}
	}
}
