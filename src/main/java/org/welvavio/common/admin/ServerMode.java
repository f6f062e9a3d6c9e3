package org.welvavio.common.admin;

/**
 * The two kinds of backend the app can sign in to, which read shared links differently.
 */
public class ServerMode {
	public enum Mode {
		SAR, CAL
	}
}
