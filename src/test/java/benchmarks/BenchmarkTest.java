/*
 * Calls Benchmark.init and the drivers' mains directly and checks the static state they leave:
 * flag errors, the chosen machine and its thread count, the seeded random values, the fairness
 * formulas and the rebuilding of structure templates.
 */
package benchmarks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import data_structures.LockFreeQueue;
import data_structures.LockFreeStack;
import data_structures.TestableDataStructure;
import data_structures.amino.EBStack;
import data_structures.juc.ConcurrentLinkedQueue;
import garrolio.McsCAS;

class BenchmarkTest {
	@Test
	void malformedValuesThrowNamingTheirFlag() {
		// Each case is either a value of the wrong type or a flag with no value after it; both
		// kinds must name the flag, as in "(-n)".
		String[][] cases = {
				{"-n", "two"}, {"-n"},
				{"-al", "x"}, {"-al"},
				{"-m", "i5"}, {"-m"},
				{"-s", "1.5"}, {"-s"}};
		for (String[] args : cases) {
			IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> Benchmark.init(args));
			assertTrue(ex.getMessage().contains("(" + args[0] + ")"), Arrays.toString(args) + ": " + ex.getMessage());
		}
	}

	@Test
	void algorithmPastTheListIsRejectedBeforeAnyRun() throws Exception {
		// BenchmarkCAS throws on an algorithm number past its list, while BenchmarkStack prints
		// the same message to stderr instead; both leave only "1" on stdout.
		String[] cas = Capture.run(() -> assertEquals("Algo num (-al) has an invalid value", assertThrows(
				IllegalArgumentException.class, () -> BenchmarkCAS.main(new String[]{"-n", "1", "-al", "6"})).getMessage()));
		assertEquals("1", cas[0].trim());

		String[] printed = Capture.run(() -> BenchmarkStack.main(new String[]{"-n", "1", "-al", "7"}));
		assertEquals("1", printed[0].trim());
		assertTrue(printed[1].contains("Algo num (-al) has an invalid value"), printed[1]);
	}

	@Test
	void multiSocketSwitchesTheChosenMachineToAllItsSockets() {
		Benchmark.init(new String[]{"-m", "POLLUX"});
		assertEquals(Machine.POLLUX, Machine.MACHINE);
		assertEquals(20, Machine.MACHINE.availableThreads());

		// -ms raises POLLUX from 20 to 80 threads, and the success counters grow with it to 82
		// entries, two more than the thread count.
		Benchmark.init(new String[]{"-m", "POLLUX", "-ms"});
		assertEquals(80, Machine.MACHINE.availableThreads());
		assertEquals(82, Benchmark.SUCCESS_COUNTER.length);
	}

	@Test
	void theSameSeedFillsTheSameValues() {
		Benchmark.init(new String[]{"-s", "42"});
		// RANDOM_VALS is copied because the next init refills it.
		Integer[] first = Benchmark.RANDOM_VALS.clone();
		Benchmark.init(new String[]{"-s", "42"});
		assertArrayEquals(first, Benchmark.RANDOM_VALS);
		Benchmark.init(new String[]{"-s", "43"});
		assertFalse(Arrays.equals(first, Benchmark.RANDOM_VALS));
	}

	@Test
	void fairnessOfAKnownArray() {
		long[] counts = {2, 4, 99};
		// Only the first 2 counts are read, so 99 is ignored: (2+4)^2 / (2 * (4+16)) = 36/40 =
		// 0.9, while counting the 99 would give a far lower index.
		assertEquals(0.9, Benchmark.calcJainsIndex(counts, 2), 1e-9);
		assertEquals(1.0 / 3, Benchmark.calcStandardDeviation(counts, 2), 1e-9);
		assertEquals(1.0, Benchmark.calcJainsIndex(new long[]{5, 5, 5}, 3), 1e-9);
	}

	@Test
	void rebuiltStructuresKeepTheirCasType() throws Exception {
		// cloneDataStructures is private and static, so it is called by reflection with a null
		// receiver, and the array is cast to Object so it is passed as one argument rather than
		// spread.
		Method clone = Benchmark.class.getDeclaredMethod("cloneDataStructures", TestableDataStructure[].class);
		clone.setAccessible(true);
		TestableDataStructure<?>[] templates = {
				new LockFreeQueue<>(McsCAS.class),
				new LockFreeStack<>(McsCAS.class),
				new ConcurrentLinkedQueue<>(McsCAS.class),
				new EBStack<>()};
		TestableDataStructure<?>[] rebuilt = (TestableDataStructure<?>[]) clone.invoke(null, (Object) templates);
		for (int i = 0; i < templates.length; i++) {
			assertEquals(templates[i].getClass(), rebuilt[i].getClass());
			assertTrue(templates[i] != rebuilt[i]);
		}
		// Only the first three templates were built with McsCAS, so the EBStack is left out of the
		// CAS type check.
		for (int i = 0; i < 3; i++) {
			assertEquals(McsCAS.class, rebuilt[i].getCasType());
		}
	}
}
