package benchmarks;

import data_structures.FCQueue;
import data_structures.LockFreeQueue;
import data_structures.TestableDataStructure;
import data_structures.juc.ConcurrentLinkedQueue;

import garrolio.ArrayBasedCAS;
import garrolio.ConstBackoffCAS;
import garrolio.ExpBackoffCAS;
import garrolio.McsCAS;
import garrolio.TimeSliceCAS;

/**
 * Benchmark for the queue data structures
 */
public class BenchmarkLockFreeQueue extends Benchmark {

    /**
     * @param args Command line arguments
     * 
     * Check options via arguments run with -h flag
     */
    public static void main(String[] args) {
        init(args);
        try {
	    	// The array order defines the -al index, 0 to 7. testDataStructures builds new
	    	// instances of these classes, with the same CAS types, for each thread count.
	    	TestableDataStructure<?>[] ds = new TestableDataStructure<?>[]{
	    			new LockFreeQueue<>(),
	    			new LockFreeQueue<>(ConstBackoffCAS.class),
	    			new LockFreeQueue<>(ExpBackoffCAS.class),
	    			new LockFreeQueue<>(McsCAS.class),
	    			new LockFreeQueue<>(ArrayBasedCAS.class),
	    			new LockFreeQueue<>(TimeSliceCAS.class),
	    			new ConcurrentLinkedQueue<>(),
	    			new FCQueue<>()};
	    	testDataStructures(ds);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
}
