/*
 * Declares an empty final class with no members of its own.
 */
package org.welvavio.base.mapping;

public final class LayerProvider$$ExternalSyntheticBackport0 {
}
