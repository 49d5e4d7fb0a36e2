/*
 * Main prints a usage message to stderr and nothing to stdout, both when no test type is given and
 * when the type is not cas, queue or stack.
 */
package benchmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void missingOrUnknownTestPrintsItsMessageAndRunsNothing() throws Exception {
		String[] none = Capture.run(() -> Main.main(new String[0]));
		assertEquals("", none[0]);
		assertEquals("Required parameter: type of test <cas|queue|stack>", none[1].trim());

		String[] unknown = Capture.run(() -> Main.main(new String[]{"map"}));
		assertEquals("", unknown[0]);
		assertEquals("Must specify a test to run out of <cas|queue|stack>", unknown[1].trim());
	}
}
