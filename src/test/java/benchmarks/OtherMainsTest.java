/*
 * Runs three other mains, the Java operation timings, TuneCAS and XSRandom's, and checks only the
 * shape of what they print.
 */
package benchmarks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import garrolio.util.XSRandom;

class OtherMainsTest {
	@Test
	void javaOpsTimesEachOperation() throws Exception {
		// The US locale makes the iteration lengths print with commas, as 1,000 and so on.
		Locale.setDefault(Locale.US);
		String out = Capture.run(() -> BenchmarkJavaOps.main(new String[0]))[0];
		for (String length : new String[]{"1,000", "10,000", "100,000", "1,000,000", "10,000,000"}) {
			assertTrue(out.contains("testIterations(" + length + ")\nmean: "), length);
		}
		assertTrue(out.contains("testVolatile: \n"));
		assertTrue(out.contains("Reader has terminated, v1=9999999,"));
		assertTrue(out.contains("Writer has terminated. sum=0"));
		// Five lengths, the volatile test and two random generators
		assertEquals(8, out.split("mean: ", -1).length - 1);
	}

	@Test
	void tuneCasPrintsItsHeaderAndOneRowPerThreadCount() throws Exception {
		String[] lines = Capture.run(() -> TuneCAS.main(new String[0]))[0].split("\n");
		// The header's first character is skipped before splitting on tabs; each later line is
		// just a thread count and a space, so only the counts 2 and 4 get rows.
		String[] labels = lines[0].substring(1).split("\t");
		assertEquals(40, labels.length);
		assertEquals("1#1", labels[0]);
		assertEquals("4#19", labels[39]);
		assertArrayEquals(new String[]{"2 ", "4 "}, new String[]{lines[1], lines[2]});
	}

	@Test
	void xsRandomCountsDrawsAbove900() throws Exception {
		// XSRandom's main prints one count, trimmed before parsing; any value from 61 to 199
		// passes.
		int n = Integer.parseInt(Capture.run(() -> XSRandom.main(new String[0]))[0].trim());
		assertTrue(n > 60 && n < 200, "" + n);
	}
}
