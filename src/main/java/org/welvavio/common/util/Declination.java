package org.welvavio.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Magnetic declination, the angle from true north to magnetic north (east positive), from the
 * World Magnetic Model: its spherical harmonic coefficients up to degree 12 (WMM.COF, shipped
 * beside this class), moved to the date by their yearly change.
 */
public class Declination {
	private static final int MAX_DEGREE = 12;
	/** WGS 84 semi-major axis, km. */
	private static final double WGS84_A = 6378.137;
	private static final double WGS84_F = 1 / 298.257223563;
	/** The model's reference radius, km. */
	private static final double REFERENCE_RADIUS = 6371.2;

	private static Model model;

	private final float declination;

	/**
	 * @param altitude metres above sea level, or null for 0
	 * @param observedAt when, in milliseconds since 1970
	 */
	public Declination(float latitude, float longitude, Integer altitude, Long observedAt) {
		this.declination = (float) compute(latitude, longitude, altitude == null ? 0 : altitude / 1000.0, decimalYear(observedAt));
	}

	/** In degrees, east of true north positive. */
	public float getDeclination() {
		return declination;
	}

	private static double decimalYear(long millis) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);
		int year = calendar.get(Calendar.YEAR);
		calendar.clear();
		calendar.set(year, Calendar.JANUARY, 1);
		long start = calendar.getTimeInMillis();
		calendar.set(year + 1, Calendar.JANUARY, 1);
		return year + (millis - start) / (double) (calendar.getTimeInMillis() - start);
	}

	private static double compute(double latitude, double longitude, double heightKm, double year) {
		Model m = model();
		double dt = year - m.epoch;

		// geodetic to geocentric spherical coordinates
		double lat = Math.toRadians(latitude);
		double lon = Math.toRadians(longitude);
		double e2 = WGS84_F * (2 - WGS84_F);
		double rc = WGS84_A / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
		double p = (rc + heightKm) * Math.cos(lat);
		double z = (rc * (1 - e2) + heightKm) * Math.sin(lat);
		double r = Math.hypot(p, z);
		double geocentricLat = Math.asin(z / r);

		// Schmidt semi-normalised Legendre functions of cos(colatitude) and their colatitude derivatives
		double cosTheta = Math.sin(geocentricLat);
		double sinTheta = Math.max(1e-10, Math.cos(geocentricLat));
		double[][] pnm = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
		double[][] dpnm = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
		pnm[0][0] = 1;
		for (int n = 1; n <= MAX_DEGREE; n++) {
			for (int mm = 0; mm <= n; mm++) {
				if (mm == n) {
					double k = n == 1 ? 1 : Math.sqrt((2.0 * n - 1) / (2.0 * n));
					pnm[n][n] = k * sinTheta * pnm[n - 1][n - 1];
					dpnm[n][n] = k * (cosTheta * pnm[n - 1][n - 1] + sinTheta * dpnm[n - 1][n - 1]);
				} else {
					double k1 = (2.0 * n - 1) / Math.sqrt((double) n * n - mm * mm);
					double k2 = n >= 2 ? Math.sqrt(((n - 1.0) * (n - 1.0) - mm * mm) / ((double) n * n - mm * mm)) : 0;
					double before = n >= 2 ? pnm[n - 2][mm] : 0;
					double dBefore = n >= 2 ? dpnm[n - 2][mm] : 0;
					pnm[n][mm] = k1 * cosTheta * pnm[n - 1][mm] - k2 * before;
					dpnm[n][mm] = k1 * (cosTheta * dpnm[n - 1][mm] - sinTheta * pnm[n - 1][mm]) - k2 * dBefore;
				}
			}
		}

		double north = 0, east = 0, down = 0;
		for (int n = 1; n <= MAX_DEGREE; n++) {
			double ratio = Math.pow(REFERENCE_RADIUS / r, n + 2);
			for (int mm = 0; mm <= n; mm++) {
				double g = m.g[n][mm] + dt * m.gDot[n][mm];
				double h = m.h[n][mm] + dt * m.hDot[n][mm];
				double cos = Math.cos(mm * lon), sin = Math.sin(mm * lon);
				north += ratio * (g * cos + h * sin) * dpnm[n][mm];
				east += ratio * mm * (g * sin - h * cos) * pnm[n][mm];
				down -= ratio * (n + 1) * (g * cos + h * sin) * pnm[n][mm];
			}
		}
		east /= sinTheta;

		// back to the geodetic frame
		double psi = geocentricLat - lat;
		double x = north * Math.cos(psi) - down * Math.sin(psi);
		return Math.toDegrees(Math.atan2(east, x));
	}

	private static synchronized Model model() {
		if (model == null) model = new Model();
		return model;
	}

	/** The coefficients of WMM.COF: g, h and their yearly change, by degree and order. */
	private static class Model {
		final double[][] g = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
		final double[][] h = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
		final double[][] gDot = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
		final double[][] hDot = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
		double epoch;

		Model() {
			try (InputStream in = Declination.class.getResourceAsStream("WMM.COF")) {
				if (in == null) throw new IOException("WMM.COF is missing");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
				epoch = Double.parseDouble(reader.readLine().trim().split("\\s+")[0]);
				for (String line = reader.readLine(); line != null && !line.startsWith("9999"); line = reader.readLine()) {
					String[] fields = line.trim().split("\\s+");
					int n = Integer.parseInt(fields[0]);
					int mm = Integer.parseInt(fields[1]);
					g[n][mm] = Double.parseDouble(fields[2]);
					h[n][mm] = Double.parseDouble(fields[3]);
					gDot[n][mm] = Double.parseDouble(fields[4]);
					hDot[n][mm] = Double.parseDouble(fields[5]);
				}
			} catch (IOException e) {
				throw new IllegalStateException("The magnetic model WMM.COF can't be read", e);
			}
		}
	}
}
