/*
 * Benchmarks the project's ConcurrentLinkedQueue built with several CAS types, plus the JDK's
 * ConcurrentLinkedQueue, under a mix of adds and removals as the thread count rises. main parses
 * arguments with init, then for each count runs either all six queues in order or, with -al, only
 * the queue at that index. The project queues go through the inherited testSingleDataStructure.
 * The JDK queue, used through the Queue interface, goes through testQueue, which applies the same
 * workload with add and poll. Both hand their task to runTestAndPrintResult, which runs it on the
 * current thread count for a fixed time and prints the sums.
 */
package benchmarks;

import data_structures.juc.ConcurrentLinkedQueue;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import garrolio.ArrayBasedCAS;
import garrolio.ConstBackoffCAS;
import garrolio.ExpBackoffCAS;
import garrolio.McsCAS;
import garrolio.util.XSRandom;

/**
 * JUC benchmark
 */
public class BenchmarkJucQueue extends Benchmark {

    /**
     * @param args Command line arguments
     * 
     * Check options via arguments run with -h flag
     */
    public static void main(String[] args) {
        init(args);

        // Thread counts are 1, then 2, 4, 6 and so on up to availableThreads.
        for (int i = 0; i <= Machine.MACHINE.availableThreads(); i += 2) {
            if (i == 0) {
                CURRENT_NUM_OF_THREADS = 1;
            } else {
                CURRENT_NUM_OF_THREADS = i;
            }

            try {

                // The thread count starts the output line only when all queues run; with -al the
                // line holds just the selected queue's result.
                if (ALGO_NUM < 0) {
                    System.out.print(CURRENT_NUM_OF_THREADS + " ");

                    testSingleDataStructure(new ConcurrentLinkedQueue<>());
                    testSingleDataStructure(new ConcurrentLinkedQueue<>(ConstBackoffCAS.class));
                    testSingleDataStructure(new ConcurrentLinkedQueue<>(ExpBackoffCAS.class));
                    testSingleDataStructure(new ConcurrentLinkedQueue<>(McsCAS.class));
                    testSingleDataStructure(new ConcurrentLinkedQueue<>(ArrayBasedCAS.class));

                    testQueue(new java.util.concurrent.ConcurrentLinkedQueue<>());
                } else {
                    switch (ALGO_NUM) {
                        case 0:
                            testSingleDataStructure(new ConcurrentLinkedQueue<>());
                            break;
                        case 1:
                            testSingleDataStructure(new ConcurrentLinkedQueue<>(ConstBackoffCAS.class));
                            break;
                        case 2:
                            testSingleDataStructure(new ConcurrentLinkedQueue<>(ExpBackoffCAS.class));
                            break;
                        case 3:
                            testSingleDataStructure(new ConcurrentLinkedQueue<>(McsCAS.class));
                            break;
                        case 4:
                            testSingleDataStructure(new ConcurrentLinkedQueue<>(ArrayBasedCAS.class));
                            break;
                        case 5:
                            testQueue(new java.util.concurrent.ConcurrentLinkedQueue<>());
                            break;
                        // An index outside 0 to 5 throws here, and the catch below prints it and
                        // ends main.
                        default:
                            throw new IllegalArgumentException("Algo num (-al)");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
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
     * @param ds Data structure to test
     */
    private static void testQueue(Queue<Integer> ds) {
    	// Prefilling with 0 to 999 gives early removals something to take.
    	for(int i=0 ; i<INIT_CAPACITY ; i++){
    		ds.add(i);
    	}
    	
        final AtomicInteger threadID = new AtomicInteger();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Thread me = Thread.currentThread();
                // Ids start at 0 on each call because threadID is new, so with n threads the ids
                // are 0 to n-1 and index the shared counter arrays.
                int myID = threadID.getAndIncrement();
                XSRandom rand = new XSRandom(myID);
                int MASK = RANDOM_VALS_PER_THREAD -1;
                int valIndex = rand.nextInt(RANDOM_VALS_PER_THREAD);
                Integer[] randomVals = RANDOM_VALS;				
                FAILURES_COUNTER[myID] = SUCCESS_COUNTER[myID] = 0L;
                while (!me.isInterrupted()) {
                	// An even pre-drawn value means add and an odd one means poll; for example, 42
                	// adds 42 and 17 polls.
                	if (randomVals[valIndex] % 2 == 0){
                		int val = randomVals[valIndex];
                		ds.add(val);
                		++SUCCESS_COUNTER[myID];
                	}
                	else { // Remove
                		Integer val = ds.poll();
                		// Only a non-null poll counts, and an empty queue increments no counter,
                		// so the failure sum for this queue stays zero.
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
}
