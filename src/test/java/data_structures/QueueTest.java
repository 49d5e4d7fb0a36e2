/*
 * Checks the juc queue on the default and the McsCAS type, and the flat-combining queue, for FIFO
 * order in one thread and for losing or duplicating nothing under four threads.
 */
package data_structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import data_structures.juc.ConcurrentLinkedQueue;
import garrolio.McsCAS;

class QueueTest {
	private static void assertFifo(TestableDataStructure<Integer> queue) {
		// Registration comes first because FCQueue finds the caller's slot from the id it
		// registered, on every request.
		int myID = queue.registerThread();
		assertTrue(queue.isEmpty());
		// Removing from an empty queue returns null rather than throwing, in both implementations.
		assertNull(queue.remove());
		for (int i = 1; i <= 3; i++) {
			assertTrue(queue.add(i));
		}
		assertFalse(queue.isEmpty());
		for (int i = 1; i <= 3; i++) {
			assertEquals(i, queue.remove());
		}
		assertNull(queue.remove());
		assertTrue(queue.isEmpty());
		queue.deregisterThread(myID);
	}

	@Test
	void jucQueueLosesAndDuplicatesNothing() throws Exception {
		Exchange.assertEachValueOutOnce(new ConcurrentLinkedQueue<>());
		Exchange.assertEachValueOutOnce(new ConcurrentLinkedQueue<>(McsCAS.class));
	}

	@Test
	void jucQueueIsFifo() throws Exception {
		assertFifo(new ConcurrentLinkedQueue<>());
		assertFifo(new ConcurrentLinkedQueue<>(McsCAS.class));
	}

	@Test
	void flatCombiningQueueLosesAndDuplicatesNothing() throws Exception {
		Exchange.assertEachValueOutOnce(new FCQueue<>());
	}

	@Test
	void flatCombiningQueueIsFifo() {
		assertFifo(new FCQueue<>());
	}
}
