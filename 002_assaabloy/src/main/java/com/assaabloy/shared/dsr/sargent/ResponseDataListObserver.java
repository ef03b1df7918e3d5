package com.assaabloy.shared.dsr.sargent;

import java.util.List;

/**
 * Watches for a run of replies, each carrying records, until the lock ends the run.
 */
public interface ResponseDataListObserver<T> extends ResponseObserver {

	List<T> getValues();
}
