package benchmarks;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a piece of code and returns what it printed to stdout and stderr.
 */
final class Capture {
	interface Body {
		void run() throws Exception;
	}

	static String[] run(Body body) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			body.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[]{outBytes.toString(), errBytes.toString()};
	}

	/**
	 * The whitespace-separated fields of each non-empty line.
	 */
	static String[][] rows(String out) {
		return out.lines().filter(l -> !l.isBlank()).map(l -> l.trim().split("\\s+")).toArray(String[][]::new);
	}
}
