package benchmarks;

import data_structures.TestableDataStructure;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import garrolio.ScalableCAS;
import garrolio.util.XSRandom;

/**
 * Shared driver state for all benchmarks. Fields are static and set by init, so every run in one
 * JVM sees the same arguments and counters.
 */
public abstract class Benchmark {
    static final int TEST_TIMEOUT = 5 * 1000; // 5 sec
    static final int INIT_CAPACITY = 1000;
    static final int MAX_WAIT_TO_TERMINATE = Integer.MAX_VALUE;

    static final int PRINT_PADDING = 15;
    static final String PRINT_FORMAT = "%-" + PRINT_PADDING + "s ";

    public static int CURRENT_NUM_OF_THREADS;
    static long[] FAILURES_COUNTER;
    static long[] SUCCESS_COUNTER;
    /**
     * Must stay a power of two, because workers wrap their index with & (size - 1). For example,
     * (127 + 1) & 127 = 0.
     */
    static final int RANDOM_VALS_PER_THREAD = 128;
    static Integer[] RANDOM_VALS = new Integer[RANDOM_VALS_PER_THREAD];
    static final int RANDOM_VALS_RANGE = Integer.MAX_VALUE;

    // initialize arguments to default values
    static boolean FLAG_VERBOSE = false;
    static boolean FLAG_GROUP = false;
    static final int NONE = -1;
    static int ALGO_NUM = NONE;
    static int SINGLE_RUN_NUM_OF_THREADS = NONE;

    /**
     * @param args Command line arguments
     *
     *             For non default machine or thread num use: <code>
     *             -s &lt;seed&gt; -n &lt;num of threads&gt; -m &lt;machine name&gt; -ms -al &lt;algo num&gt;
     *             </code>
     */
    protected static void init(String[] args) {
        List<String> argsList = Arrays.asList(args);
        XSRandom randGen = new XSRandom();

        FLAG_VERBOSE = argsList.contains("-v");
        FLAG_GROUP = argsList.contains("-g");

        // Extract algorithm number argument (if exists)
        if (argsList.contains("-al")) {
            try {
                // If a flag is given last with no value, get throws here. That is reported as the
                // same IllegalArgumentException as an unparsable number.
                String algoNumStr = argsList.get(argsList.indexOf("-al") + 1);
                ALGO_NUM = Integer.parseInt(algoNumStr);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Algo num (-al)");
            }
        }

        // Extract number of threads argument (if exists)
        if (argsList.contains("-n")) {
            try {
                String num = argsList.get(argsList.indexOf("-n") + 1);
                SINGLE_RUN_NUM_OF_THREADS = Integer.parseInt(num);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Num of threads (-n)");
            }
        }

        // Extract machine choice argument (if exists)
        if (argsList.contains("-m")) {
            try {
                String machine = argsList.get(argsList.indexOf("-m") + 1);
                // valueOf needs the exact constant name, such as I7. Any other spelling throws.
                Machine.MACHINE = Machine.valueOf(machine);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Machine name (-m)");
            }
        }

        // Update machine thread settings if required
        if (argsList.contains("-ms")) {
            // Must follow -m so that the chosen machine switches to all sockets, not the default.
            // The change stays on the enum constant for the rest of the JVM.
            Machine.MACHINE.setMultiSocket();
        }

        // Initialize global counters array according to the chosen machine
        // Sized after -m and -ms because those decide availableThreads, and after -n, which may ask
        // for more threads than that.
        final int maxThreads = Math.max(Machine.MACHINE.availableThreads(), SINGLE_RUN_NUM_OF_THREADS);
        FAILURES_COUNTER = new long[maxThreads+2]; //add some room
        SUCCESS_COUNTER = new long[maxThreads+2]; //add some room

        // Seed the random number generator
        if (argsList.contains("-s")) {
            try {
                String seedStr = argsList.get(argsList.indexOf("-s") + 1);
                long seed = Long.parseLong(seedStr);
                randGen.setSeed(seed);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Seed (-s)");
            }
        }

        // Help is checked only after parsing, so a malformed value still fails before help is
        // printed.
        if (argsList.contains("-h")) {
            String help = "Arguments list: " +
                    "\n-m <machine name>" +
                    "\n-n <num of threads>" +
                    "\n-ms whether to run on multiple sockets" +
                    "\n-al algorithm num" +
                    "\n-s <integer seed>" +
                    "\n-v verbose output containing stat counters" +
                    "\n-g group digits in output" + "\n";

            System.out.println(help);
            System.exit(0);
        }

        // Random vals for test
        for (int j = 0; j < RANDOM_VALS_PER_THREAD; j++) {
            // Filled after seeding, so -s makes the values, and with them the add/remove mix,
            // repeatable. All threads share this one array and only start at different offsets.
            RANDOM_VALS[j] = randGen.nextInt(RANDOM_VALS_RANGE);
        }
    }

    protected static void printAlgos(Object[] algos) {
        System.out.printf(PRINT_FORMAT, "#Threads");

        for (Object algo : algos) {
            System.out.printf(PRINT_FORMAT, algo.getClass().getSimpleName());
        }
        System.out.println();
    }

    protected static void runTestAndPrintResult(Runnable task) {
        // One pool thread per worker. Each task runs until it is interrupted.
        ExecutorService exec = Executors.newFixedThreadPool(CURRENT_NUM_OF_THREADS);
        int i;

        // Test implementation
        for (i = 0; i < CURRENT_NUM_OF_THREADS; i++) {
            exec.execute(task);
        }

        // Will not schedule more tasks, but will finish current
        exec.shutdown();

        try {
            // Tasks stop only on interruption, which shutdown does not deliver. So this wait
            // normally lasts the full TEST_TIMEOUT and sets the measured duration. shutdownNow
            // then interrupts the workers.
            exec.awaitTermination(TEST_TIMEOUT, TimeUnit.MILLISECONDS);
            // An attempt to stop all actively executing tasks is issued + no processing
            // of waiting tasks
            exec.shutdownNow();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Wait until all threads finished, or returns if MAX was exceeded
        // Used only for testing, assumes correctness of jvm
        i = 0;
        // Busy-polls without sleeping, for up to MAX_WAIT_TO_TERMINATE checks.
        while (!exec.isTerminated() && i < MAX_WAIT_TO_TERMINATE) {
            i++;
        }

        // If exec failed to terminate throw exception
        if (!exec.isTerminated()) {
            throw new RuntimeException("There are threads that failed to terminate!");
        }

        long sumFailures = 0;
        long sumSuccess = 0;

        // Calculate fairness
        double sdcSuccess = calcStandardDeviation(SUCCESS_COUNTER, CURRENT_NUM_OF_THREADS);
        double jainsIndex = calcJainsIndex(SUCCESS_COUNTER, CURRENT_NUM_OF_THREADS);

        // Sum counters from all threads (maximum is num of threads defined in benchmark)
        for (i = 0; i < CURRENT_NUM_OF_THREADS; i++) {
            sumFailures += FAILURES_COUNTER[i];
            sumSuccess += SUCCESS_COUNTER[i];
        }

        // Verbose prints total successes, total failures and Jain's index. Otherwise only total
        // successes are printed, padded to the column width.
        if ((FLAG_VERBOSE) && (FLAG_GROUP))
            System.out.format("%,d %,d %.3f ", sumSuccess, sumFailures, jainsIndex);
        else if (FLAG_VERBOSE)
            System.out.format("%d %d %.3f ", sumSuccess, sumFailures, jainsIndex);
        else if (FLAG_GROUP)
            System.out.format("%,-" + PRINT_PADDING + "d ", sumSuccess);
        else
            System.out.format("%-" + PRINT_PADDING + "d ", sumSuccess);

        // When one algorithm is selected, the per-thread success counts follow the total, one
        // column per thread.
        if (ALGO_NUM >= 0) {
            for (i = 0; i < CURRENT_NUM_OF_THREADS; i++) {
                if (FLAG_GROUP)
                    System.out.printf("%,d ", SUCCESS_COUNTER[i]);
                else
                    System.out.printf("%d ", SUCCESS_COUNTER[i]);
            }
        }

        // Collects garbage from this run before the next measurement starts.
        System.runFinalization();
        System.gc();
    }

    /**
     * <p>Creates fresh instances of the given data structures' classes, each built with the CAS
     * type of its template.
     *
     * @param ds array of data structures to clone
     * @return array of new instances, an entry stays null if its creation failed
     */
    private static TestableDataStructure<?>[] cloneDataStructures(TestableDataStructure<?>[] ds) {
    	TestableDataStructure<?>[] ret = new TestableDataStructure<?>[ds.length];
    	for(int i=0; i<ds.length; i++){
			try {
				// A template without a CAS type is rebuilt through its no-arg constructor, the others
				// through the constructor that takes one. A failed creation leaves its entry null.
				Class<? extends ScalableCAS> casType = ds[i].getCasType();
				ret[i] = casType == null ? ds[i].getClass().newInstance()
						: ds[i].getClass().getConstructor(Class.class).newInstance(casType);
			} catch (Exception e) {
				e.printStackTrace();
			} 
    		
    	}
    	return ret;
    }
    
    protected static void testDataStructures(TestableDataStructure<?>[] ds) {
        // Thread counts step 1, 2, 4, 6 and so on up to availableThreads(), with i == 0 standing
        // for one thread; with 8 threads this gives 1, 2, 4, 6, 8. Each step runs on fresh
        // instances, so items left by an earlier step do not carry over.
        for(int i=0; i <= Machine.MACHINE.availableThreads() ; i+=2){

        	// Regenerate structures if we skipped threads
			TestableDataStructure<?>[] dsAlgosClone = cloneDataStructures(ds);
            
            // For specific number of threads run
            if (SINGLE_RUN_NUM_OF_THREADS != NONE) {
                CURRENT_NUM_OF_THREADS = SINGLE_RUN_NUM_OF_THREADS;
                // After i += 2 the loop condition fails, so exactly one row is printed, without a
                // header line.
                i = Machine.MACHINE.availableThreads() + 1; // So we don't run on thread num of 1
            } else { // For thread increasing run
                if (i == 0) {
                    CURRENT_NUM_OF_THREADS = 1;
                    // Print the header line
                    if (ALGO_NUM < 0)
                        printAlgos(dsAlgosClone);
                } else {
                    CURRENT_NUM_OF_THREADS = i;
                }
            }

            // The first column of every row is the thread count.
            System.out.printf(PRINT_FORMAT, CURRENT_NUM_OF_THREADS);
            try {
                // If algo not defined
                if (ALGO_NUM < 0) {
                    for (TestableDataStructure<?> d : dsAlgosClone) {
                        @SuppressWarnings("unchecked")
                        TestableDataStructure<Integer> dd = (TestableDataStructure<Integer>) d;
                        testSingleDataStructure(dd);
                    }
                }
                else if(ALGO_NUM >= dsAlgosClone.length)
                	throw new IllegalArgumentException("Algo num (-al) has an invalid value");
                else{
                    // ALGO_NUM indexes the array in the order the caller built it.
                    @SuppressWarnings("unchecked")
                    TestableDataStructure<Integer> ddAlgo = (TestableDataStructure<Integer>) dsAlgosClone[ALGO_NUM];
                    testSingleDataStructure(ddAlgo);
                }
            } catch (Exception e) {
            	// Catch it now or it will be masked by later exceptions
            	e.printStackTrace();
            	// The first failure ends the whole sweep.
            	return;
            }

            System.out.println();
        }
    }
  
    /**
     * <p>Initializes a multi-threaded counters array.<br/>
     * Spawns each thread to repeat as long as it hasn't been interrupted 
     * and add or remove a randomly chosen number.<br/>
     * Waits for threads to complete.<br/>
     * 
     * <p>Prints accumulated sum of successful and unsuccessful operations (in that order)
     * for each thread and the total sums respectively.
     *   
     * @param ds data structure to test
     */
    protected static void testSingleDataStructure(TestableDataStructure<Integer> ds) {
    	// Prefills 0 to 999 under a registration of the calling thread. That registration is
    	// released before the workers register their own.
    	int tID = ds.registerThread();
        for(int i=0 ; i<INIT_CAPACITY ; i++){
            ds.add(i);
        }
        ds.deregisterThread(tID);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Thread me = Thread.currentThread();
                // myID indexes the counters, so ids from registerThread must stay below the
                // counter array length.
                int myID = ds.registerThread();
                XSRandom rand = new XSRandom(myID);
                int MASK = RANDOM_VALS_PER_THREAD -1;
                int valIndex = rand.nextInt(RANDOM_VALS_PER_THREAD);
                Integer[] randomVals = RANDOM_VALS;				
                // Resets this thread's slots, so counts left by an earlier run in the same slot
                // are dropped.
                FAILURES_COUNTER[myID] = SUCCESS_COUNTER[myID] = 0L;
                // Even values are added and odd values trigger a remove, so the shared array fixes
                // the operation mix. Only a remove that returns null goes uncounted, and failures
                // stay zero in this test.
                while (!me.isInterrupted()) {
                    // Randomly choose which operation to do
                	if (randomVals[valIndex] % 2 == 0){
                		int val = randomVals[valIndex];
                		ds.add(val);
                		++SUCCESS_COUNTER[myID];
                	}
                	else { // Remove
                		Integer val = ds.remove();
                		if(val != null) {
                			++SUCCESS_COUNTER[myID];
                		}
                	}

                    valIndex = (valIndex+1) & MASK;                 
                }
            }
        };

        runTestAndPrintResult(task);
    }

    /**
     * <p>Calculates relative standard deviation to a normalized value to the size
     * of the given array
     *
     * @param arr  array whose elements' standard deviation will be calculated
     * @param n  number of elements on which to calculate standard deviation
     * @return relative standard deviation
     */
    protected static double calcStandardDeviation(long[] arr, int n) {
        // Relative standard deviation, sd divided by mean. For {2, 4}: mean 3, variance 1, result
        // 1/3. n = 0 or an all-zero array gives NaN.
        double sum = 0;
        double avg;

        for (int i = 0; i < n; i++) {
            sum += arr[i];
        }
        avg = sum / n;

        sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (arr[i] - avg) * (arr[i] - avg);
        }

        return Math.sqrt(sum / n) / avg;
    }

    /**
     * <p>Calculates Jain's fairness index<br/>
     *
     * @param arr  array whose elements will be resourced by threads
     * @param n  number of elements on which to calculate Jain's index
     * @return Jain's index
     */
    protected static double calcJainsIndex(long[] arr, int n) {
        // Jain's index is sum squared over n times the sum of squares. It is 1.0 when all counts
        // are equal and 1/n when one thread does all the work; {2, 4} gives 36 / 40 = 0.9.
        double sum = 0;
        double sumSquares = 0;
        for (int i = 0; i < n; i++) {
            sum += arr[i];
            sumSquares += arr[i] * arr[i];
        }
        return (sum * sum) / (n * sumSquares);
    }
}
