package data_structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Lets several registered threads add their own values and remove, then checks that every value
 * added came out exactly once.
 */
final class Exchange {
	static void assertEachValueOutOnce(TestableDataStructure<Integer> ds) throws Exception {
		final int threads = 4, values = 20000;
		List<List<Integer>> taken = new ArrayList<>();
		Thread[] workers = new Thread[threads];
		CountDownLatch start = new CountDownLatch(threads);
		for (int t = 0; t < threads; t++) {
			List<Integer> mine = new ArrayList<>();
			taken.add(mine);
			final int base = t * values;
			workers[t] = new Thread(() -> {
				// Like the drivers' workers, these keep their registration: McsCAS breaks when a
				// thread that still waits in its lock queue deregisters.
				ds.registerThread();
				start.countDown();
				try {
					start.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				for (int i = 0; i < values; i++) {
					ds.add(base + i);
					if (i % 2 == 1) {
						Integer v = ds.remove();
						if (v != null) {
							mine.add(v);
						}
					}
				}
			});
		}
		for (Thread w : workers) {
			w.start();
		}
		for (Thread w : workers) {
			w.join();
		}
		int myID = ds.registerThread();
		List<Integer> rest = new ArrayList<>();
		for (Integer v = ds.remove(); v != null; v = ds.remove()) {
			rest.add(v);
		}
		assertTrue(ds.isEmpty());
		ds.deregisterThread(myID);
		taken.add(rest);

		Set<Integer> seen = new HashSet<>();
		for (List<Integer> list : taken) {
			for (Integer v : list) {
				assertTrue(seen.add(v), "removed twice: " + v);
			}
		}
		assertEquals(threads * values, seen.size());
	}
}
