package com.assaabloy.shared.dsr.sargent.builder;

/**
 * Builds a result from a source and one more input.
 */
public interface Builder<S, P, R> {

	R build(S source, P parameter);
}
