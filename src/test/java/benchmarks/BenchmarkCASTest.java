/*
 * Runs BenchmarkCAS.main with two threads and checks the single stdout row it prints: the thread
 * count, then a total and per-thread counts whose layout changes with -v and -g.
 */
package benchmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BenchmarkCASTest {
	/**
	 * Fixes the default locale so that -g groups digits with commas, which the regex and the
	 * replace calls below expect.
	 */
	@BeforeAll
	static void usLocale() {
		Locale.setDefault(Locale.US);
	}

	private static String[] oneRow(String... args) throws Exception {
		String[][] rows = Capture.rows(Capture.run(() -> BenchmarkCAS.main(args))[0]);
		assertEquals(1, rows.length);
		assertEquals("2", rows[0][0]);
		return rows[0];
	}

	@Test
	void oneAlgorithmPrintsTheTotalThenOneCountPerThread() throws Exception {
		String[] row = oneRow("-n", "2", "-al", "1");
		assertEquals(4, row.length);
		long total = Long.parseLong(row[1]);
		assertTrue(total > 0);
		assertEquals(total, Long.parseLong(row[2]) + Long.parseLong(row[3]));
	}

	@Test
	void verbosePrintsTotalFailuresAndJainsIndex() throws Exception {
		// With -v the row has six fields, and the Jain's index of two threads lies between 1/2,
		// when one thread did all the work, and 1, when both did the same.
		String[] row = oneRow("-n", "2", "-al", "0", "-v");
		assertEquals(6, row.length);
		assertTrue(Long.parseLong(row[1]) > 0);
		assertTrue(Long.parseLong(row[2]) >= 0);
		double jain = Double.parseDouble(row[3]);
		assertTrue(jain >= 0.5 && jain <= 1.0, row[3]);
	}

	@Test
	void groupSeparatesThousands() throws Exception {
		String[] row = oneRow("-n", "2", "-al", "0", "-g");
		assertEquals(4, row.length);
		// A value such as 1,234,567 matches; at least one comma group is required, so the total
		// must reach 1,000.
		assertTrue(row[1].matches("\\d{1,3}(,\\d{3})+"), row[1]);
		assertEquals(Long.parseLong(row[1].replace(",", "")),
				Long.parseLong(row[2].replace(",", "")) + Long.parseLong(row[3].replace(",", "")));
	}
}
