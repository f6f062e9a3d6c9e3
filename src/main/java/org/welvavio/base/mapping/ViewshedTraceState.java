/*
 * Tracks one radial line from the observer: how far it has been stepped, its last DEM elevation,
 * and the running maximum altitude angle per range slot.
 */
package org.welvavio.base.mapping;

class ViewshedTraceState {
        protected double[] max_altitudes = new double[400];
        protected double m_elevation_last = -100.0;
        protected double wm_range = 0.0;
        protected int idx_range = 0;
        protected double rad_bearing;
        protected double dx;
        protected double dy;

        public ViewshedTraceState(double rad_bearing) {
                this.rad_bearing = rad_bearing;
                // translate compass bearing to a math angle
                double mathAngle = (Math.PI / 2) - rad_bearing;
                this.dx = Math.cos(mathAngle);
                // Example: bearing 0 (north) gives a math angle of π/2, so dx is 0 and dy is 1.
                this.dy = Math.sin(mathAngle);
                max_altitudes[0] = -100.0;
        }
}
