/*
 * Single-method interface through which callers obtain a secret key as a string.
 */
package org.welvavio.compatibility;

public interface IAuthJSInterface {
	public String getSecretKey();
}
