package org.welvavio.compatibility;

/**
 * A value that writes itself as JSON text through toString().
 */
public interface IJSONSerializable {
	String toString();
}
