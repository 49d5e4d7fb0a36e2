package data_structures;

import garrolio.ScalableCAS;

public interface TestableDataStructure<E> {
	/**
	 * Returns this thread's ID. Pass the same ID to deregisterThread.
	 */
	int registerThread();
	void deregisterThread(int tID);
	boolean add(E e);
	E remove();
	boolean isEmpty();
	ScalableCAS.Stats getStats();
	/**
	 * The CAS type this was built with, so that a rebuild keeps it; null when none is taken.
	 */
	default Class<? extends ScalableCAS> getCasType() {
		return null;
	}
}
