/*
 * Measures how many compare-and-set operations each ScalableCAS variant completes under contention
 * as the thread count rises. main parses arguments through init. For each thread count it builds
 * fresh instances of the six variants, prints the count and passes each chosen variant to test.
 * test gives every pool thread a loop that reads the value and tries to swap in the next pre-drawn
 * random value. It counts successes and failures per thread id until runTestAndPrintResult
 * interrupts the threads and prints the totals.
 */
package benchmarks;

import garrolio.ArrayBasedCAS;
import garrolio.ConstBackoffCAS;
import garrolio.ExpBackoffCAS;
import garrolio.McsCAS;
import garrolio.ScalableCAS;
import garrolio.TimeSliceCAS;
import garrolio.util.XSRandom;

public class BenchmarkCAS extends Benchmark {
    public static void main(String[] args) {
        init(args);

        // Thread counts run 1, 2, 4, 6 and so on up to availableThreads, with i == 0 standing for
        // a single thread.
        for (int i = 0; i <= Machine.MACHINE.availableThreads(); i += 2) {
            ScalableCAS<?>[] algos = new ScalableCAS<?>[]{
                    new ScalableCAS<>(),
                    new ConstBackoffCAS<>(),
                    new ExpBackoffCAS<>(),
                    new McsCAS<>(),
                    new ArrayBasedCAS<>(),
                    new TimeSliceCAS<>()};

            // For specific number of threads run
            if (SINGLE_RUN_NUM_OF_THREADS != NONE) {
                CURRENT_NUM_OF_THREADS = SINGLE_RUN_NUM_OF_THREADS;
                // With -n the loop runs once, because i is pushed past the bound and the i += 2
                // step ends it.
                i = Machine.MACHINE.availableThreads() + 1; // So we don't run on thread num of 1
            } else { // For thread increasing run
                if (i == 0) {
                    CURRENT_NUM_OF_THREADS = 1;
                    // Print the header line
                    if (ALGO_NUM < 0)
                        printAlgos(algos);
                } else {
                    CURRENT_NUM_OF_THREADS = i;
                }
            }

            System.out.printf(PRINT_FORMAT, CURRENT_NUM_OF_THREADS);
            if (ALGO_NUM < 0) {
                for (ScalableCAS<?> cas : algos) {
                    test(cas);
                }
            } else if(ALGO_NUM >= algos.length)
            	throw new IllegalArgumentException("Algo num (-al) has an invalid value");
            else {
                test(algos[ALGO_NUM]);
            }

            System.out.println();
        }
    }

    protected static void test(final ScalableCAS<?> cas) {
        @SuppressWarnings("unchecked")
        final ScalableCAS<Integer> castedCas = (ScalableCAS<Integer>) cas; // Helps with unchecked cast warning

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Thread me = Thread.currentThread();
                int myID = castedCas.registerThread();
                XSRandom rand = new XSRandom(myID);
                int MASK = RANDOM_VALS.length - 1;
                int valIndex = rand.nextInt(RANDOM_VALS.length);
                Integer[] randomVals = RANDOM_VALS;
                // Counters are reset by each thread at start because the same arrays are reused
                // for every variant and thread count.
                FAILURES_COUNTER[myID] = SUCCESS_COUNTER[myID] = 0L;
                while (!me.isInterrupted()) {
                    Integer newVal = randomVals[valIndex];
                    // The read and the swap are separate calls, so another thread changing the
                    // value between them makes the swap fail, and that counts as a failure.
                    if (castedCas.scalableCompareAndSet(myID, castedCas.scalableGet(myID), newVal)) {
                        ++SUCCESS_COUNTER[myID];
                    } else {
                        ++FAILURES_COUNTER[myID];
                    }

                    // RANDOM_VALS holds 128 entries, a power of two, so the mask wraps the index;
                    // for example, 127 + 1 becomes 0.
                    valIndex = (valIndex + 1) & MASK;
                }
            }
        };

        runTestAndPrintResult(task);
    }
}
