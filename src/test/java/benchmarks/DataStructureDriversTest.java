package benchmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataStructureDriversTest {
	/**
	 * Checks one row of -n 2 with one algorithm: the count, a positive total and two per-thread counts.
	 */
	private static void assertOneRowOfTwoThreads(String out) {
		String[][] rows = Capture.rows(out);
		assertEquals(1, rows.length, out);
		assertEquals(4, rows[0].length, out);
		assertEquals("2", rows[0][0]);
		assertTrue(Long.parseLong(rows[0][1]) > 0, out);
	}

	@Test
	void lockFreeQueueDriverRunsTheJucQueue() throws Exception {
		assertOneRowOfTwoThreads(Capture.run(() -> BenchmarkLockFreeQueue.main(new String[]{"-n", "2", "-al", "6"}))[0]);
	}

	@Test
	void lockFreeQueueDriverRunsTheFlatCombiningQueue() throws Exception {
		assertOneRowOfTwoThreads(Capture.run(() -> BenchmarkLockFreeQueue.main(new String[]{"-n", "2", "-al", "7"}))[0]);
	}

	@Test
	void stackDriverRunsTheEliminationBackoffStack() throws Exception {
		assertOneRowOfTwoThreads(Capture.run(() -> BenchmarkStack.main(new String[]{"-n", "2", "-al", "6"}))[0]);
	}

	@Test
	void jucQueueDriverSweepsTheThreadCountsOnPlainAndMcsCasAndTheJdkQueue() throws Exception {
		for (String algo : new String[]{"0", "3", "5"}) {
			// Seed 5 removes more values than it adds, so the queue runs empty
			String[] outAndErr = Capture.run(() -> BenchmarkJucQueue.main(new String[]{"-al", algo, "-s", "5"}));
			String out = outAndErr[0];
			assertEquals("", outAndErr[1]);
			String[][] rows = Capture.rows(out);
			int[] threads = {1, 2, 4};
			assertEquals(threads.length, rows.length, out);
			for (int i = 0; i < threads.length; i++) {
				// With -al the row has no thread count: the total, then one count per thread
				assertEquals(1 + threads[i], rows[i].length, out);
				assertTrue(Long.parseLong(rows[i][0]) > 0, out);
			}
		}
	}
}
