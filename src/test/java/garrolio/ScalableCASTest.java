/*
 * Runs every ScalableCAS variant in ALL through the same checks: concurrent retried increments,
 * the order in which registration hands out ids, and for two variants the padding sum of a
 * registered record.
 */
package garrolio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ScalableCASTest {
	/**
	 * Each supplier makes a new instance, so every variant starts from a fresh state.
	 */
	private static final List<Supplier<ScalableCAS<Integer>>> ALL = List.of(
			ScalableCAS::new, ConstBackoffCAS::new, ExpBackoffCAS::new, PolyBackoffCAS::new,
			McsCAS::new, ArrayBasedCAS::new, TimeSliceCAS::new);

	@Test
	void retriedIncrementsFromSeveralThreadsEndOnTheExactTotal() throws Exception {
		final int threads = 4, increments = 20000;
		for (Supplier<ScalableCAS<Integer>> make : ALL) {
			ScalableCAS<Integer> cas = make.get();
			cas.set(0);
			Thread[] workers = new Thread[threads];
			for (int t = 0; t < threads; t++) {
				workers[t] = new Thread(() -> {
					// Like the drivers' workers, these keep their registration: McsCAS breaks when a
					// thread that a successor is linking to deregisters.
					int myID = cas.registerThread();
					for (int i = 0; i < increments; i++) {
						Integer v;
						// A failed CAS rereads the value and tries again, so each of the 20000
						// increments per thread lands once; a lost or doubled update would move
						// the total off 80000.
						do {
							v = cas.scalableGet(myID);
						} while (!cas.scalableCompareAndSet(myID, v, v + 1));
					}
				});
				workers[t].start();
			}
			for (Thread w : workers) {
				w.join();
			}
			assertEquals(threads * increments, cas.get(), cas.getClass().getSimpleName());
		}
	}

	@Test
	void registrationHandsOutTheLowestFreeIdUpTo128Threads() {
		for (Supplier<ScalableCAS<Integer>> make : ALL) {
			ScalableCAS<Integer> cas = make.get();
			String name = cas.getClass().getSimpleName();
			assertEquals(0, cas.registerThread(), name);
			assertEquals(1, cas.registerThread(), name);
			assertEquals(2, cas.registerThread(), name);
			// Freeing id 1 makes it the lowest free one, so it is handed out again before 3.
			cas.deregisterThread(1);
			assertEquals(1, cas.registerThread(), name);
			for (int id = 3; id < 128; id++) {
				assertEquals(id, cas.registerThread(), name);
			}
			// Ids 0 to 127 are all taken now, so the 129th registration must throw.
			assertThrows(RuntimeException.class, cas::registerThread, name);
		}
	}

	@Test
	void paddingSumsReadOnlyTheRegisteredRecords() {
		ArrayBasedCAS<Integer> array = new ArrayBasedCAS<>();
		McsCAS<Integer> mcs = new McsCAS<>();
		array.registerThread();
		mcs.registerThread();
		// One record pads with 1 to 14 twice
		assertEquals(210, ArrayBasedCAS.sumPaddingToPreventOptimization(array));
		assertEquals(210, McsCAS.sumPaddingToPreventOptimization(mcs));
	}
}
