package com.assaabloy.stg.commons.collections;

/**
 * A test on one object.
 */
public interface Predicate<T> {

	boolean evaluate(T object);
}
