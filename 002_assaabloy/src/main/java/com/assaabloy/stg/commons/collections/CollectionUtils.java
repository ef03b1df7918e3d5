package com.assaabloy.stg.commons.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on collections.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * The elements the predicate accepts, in their order.
	 */
	public static <T> List<T> select(List<T> elements, Predicate<T> predicate) {
		List<T> selected = new ArrayList<>();
		for (T element : elements) {
			if (predicate.evaluate(element)) {
				selected.add(element);
			}
		}
		return selected;
	}
}
