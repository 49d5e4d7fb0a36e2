/*
 * Runs one single-thread LIFO check on the elimination-backoff stack and on LockFreeStack with two
 * CAS types, and the four-thread exchange on the elimination-backoff stack.
 */
package data_structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import data_structures.amino.EBStack;
import garrolio.McsCAS;

class StackTest {
	/**
	 * The bound needs both interfaces because the check pushes and pops through IStack and
	 * registers through TestableDataStructure.
	 */
	private static <S extends IStack<Integer> & TestableDataStructure<Integer>> void assertLifo(S stack) {
		int myID = stack.registerThread();
		assertTrue(stack.isEmpty());
		for (int i = 1; i <= 3; i++) {
			stack.push(i);
		}
		assertFalse(stack.isEmpty());
		for (int i = 3; i >= 1; i--) {
			assertEquals(i, stack.pop());
		}
		assertTrue(stack.isEmpty());
		// Popping an empty stack returns null, checked once the last item is gone.
		assertNull(stack.pop());
		stack.deregisterThread(myID);
	}

	@Test
	void eliminationBackoffStackLosesAndDuplicatesNothing() throws Exception {
		Exchange.assertEachValueOutOnce(new EBStack<>());
	}

	@Test
	void eliminationBackoffStackIsLifo() {
		assertLifo(new EBStack<>());
	}

	@Test
	void lockFreeStackIsEmptyWhenNewAndLifo() throws Exception {
		assertLifo(new LockFreeStack<>());
		assertLifo(new LockFreeStack<>(McsCAS.class));
	}
}
