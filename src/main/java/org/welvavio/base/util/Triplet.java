/*
 * Holds three immutable values, with equality and hashing over all three, so a triplet can key a
 * hash map or set.
 */
package org.welvavio.base.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values; equal when all parts are equal.
 */
public class Triplet<A, B, C> implements Serializable {
	private final A first;
	private final B second;
	private final C third;

	public Triplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Triplet)) return false;
		Triplet<?, ?, ?> other = (Triplet<?, ?, ?>) o;
		// Compares each part with Objects.equals, so null parts match only nulls in the same
		// position.
		return Objects.equals(first, other.first) && Objects.equals(second, other.second) && Objects.equals(third, other.third);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the parts equals compares, keeping equal triplets on equal hash codes.
		return Objects.hash(first, second, third);
	}
}
