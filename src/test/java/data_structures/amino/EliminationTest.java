/*
 * Swaps an EBStack's private top for a FailingCAS whose CAS can be switched off, then runs pushes
 * and pops in threads to see which can finish through the elimination array alone.
 */
package data_structures.amino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import garrolio.ScalableCAS;

/**
 * While every CAS on top fails, a push and a pop can only finish by meeting in the elimination
 * array.
 */
class EliminationTest {
	/**
	 * Only the two-argument scalableCompareAndSet is overridden, the one EBStack calls; failing is
	 * volatile so worker threads see it switched.
	 */
	static class FailingCAS<V> extends ScalableCAS<V> {
		volatile boolean failing;

		@Override
		public boolean scalableCompareAndSet(V expect, V update) {
			return !failing && super.scalableCompareAndSet(expect, update);
		}
	}

	private static FailingCAS<Object> failingTop(EBStack<Integer> stack) throws Exception {
		FailingCAS<Object> top = new FailingCAS<>();
		Field field = EBStack.class.getDeclaredField("top");
		field.setAccessible(true);
		// The field holds a CAS of nodes, but generics are erased at run time, so a FailingCAS of
		// Object can be stored in it.
		field.set(stack, top);
		return top;
	}

	private static Thread start(Runnable body) {
		Thread thread = new Thread(body);
		thread.start();
		return thread;
	}

	@Test
	void aPushAndAPopMeetWithoutTop() throws Exception {
		EBStack<Integer> stack = new EBStack<>();
		FailingCAS<Object> top = failingTop(stack);
		// Pushing 0 while CAS still works keeps top non-null; on an empty stack pop would return
		// null at once and never reach the elimination array.
		stack.push(0);
		top.failing = true;

		AtomicReference<Integer> popped = new AtomicReference<>();
		Thread pusher = start(() -> stack.push(1));
		Thread popper = start(() -> popped.set(stack.pop()));
		pusher.join(10000);
		popper.join(10000);
		assertFalse(pusher.isAlive() || popper.isAlive());
		assertEquals(1, popped.get());

		top.failing = false;
		// 0 is still on top, so the 1 that was popped was handed over in the array and never
		// linked into the stack.
		assertEquals(0, stack.pop());
		assertNull(stack.pop());
	}

	@Test
	void twoPushesNeverPair() throws Exception {
		EBStack<Integer> stack = new EBStack<>();
		FailingCAS<Object> top = failingTop(stack);
		top.failing = true;

		Thread first = start(() -> stack.push(1));
		Thread second = start(() -> stack.push(2));
		// A push leaves its loop only through a working CAS or a pop partner, so with no pop both
		// are still spinning after 300 ms.
		first.join(300);
		assertTrue(first.isAlive() && second.isAlive());

		top.failing = false;
		first.join(10000);
		second.join(10000);
		assertEquals(Set.of(1, 2), Set.of(stack.pop(), stack.pop()));
		assertTrue(stack.isEmpty());
	}
}
