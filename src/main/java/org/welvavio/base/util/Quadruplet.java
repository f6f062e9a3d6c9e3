/*
 * Holds four immutable values, with equality and hashing over all four, so a quadruplet can key a
 * hash map or set.
 */
package org.welvavio.base.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Four values; equal when all parts are equal.
 */
public class Quadruplet<A, B, C, D> implements Serializable {
	private final A first;
	private final B second;
	private final C third;
	private final D fourth;

	public Quadruplet(A first, B second, C third, D fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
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

	public D getFourth() {
		return fourth;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Quadruplet)) return false;
		Quadruplet<?, ?, ?, ?> other = (Quadruplet<?, ?, ?, ?>) o;
		// Compares each part with Objects.equals, so a null part matches only a null part in the
		// same position.
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(third, other.third) && Objects.equals(fourth, other.fourth);
	}

	@Override
	public int hashCode() {
		// Hashes the same four parts that equals compares, so equal quadruplets always share a
		// hash code.
		return Objects.hash(first, second, third, fourth);
	}
}
