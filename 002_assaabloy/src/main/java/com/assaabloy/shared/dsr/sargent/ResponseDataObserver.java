package com.assaabloy.shared.dsr.sargent;

/**
 * Watches for a reply that carries one value.
 */
public interface ResponseDataObserver<T> extends ResponseObserver {

	T getValue();
}
