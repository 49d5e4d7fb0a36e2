/*
 * Picks a benchmark by the first argument, ignoring case, and runs its main; a missing or unknown
 * argument only prints a message to standard error.
 */
package benchmarks;

public class Main {
	public static void main(String[] args) {
		if(args.length < 1) {
			System.err.println("Required parameter: type of test <cas|queue|stack>");
			return;
		}
		// Every benchmark gets this same argument.
		String[] defaultArgs = new String[]{"-g"};
		if(args[0].equalsIgnoreCase("cas")){
			BenchmarkCAS.main(defaultArgs);
		} else if(args[0].equalsIgnoreCase("queue")) {
			BenchmarkLockFreeQueue.main(defaultArgs);
		} else if(args[0].equalsIgnoreCase("stack")) {
			BenchmarkStack.main(defaultArgs);
		} else {
			System.err.println("Must specify a test to run out of <cas|queue|stack>");
		}
	}
}
