package benchmarks;

import data_structures.LockFreeStack;
import data_structures.TestableDataStructure;
import data_structures.amino.EBStack;

import garrolio.ArrayBasedCAS;
import garrolio.ConstBackoffCAS;
import garrolio.ExpBackoffCAS;
import garrolio.McsCAS;
import garrolio.TimeSliceCAS;

/**
 * Benchmark for the stack data structures
 */
public class BenchmarkStack extends Benchmark {

    /**
     * @param args Command line arguments
     * 
     * Check options via arguments run with -h flag
     */
    public static void main(String[] args) {
        init(args);
       
        try {
	    	// The array order defines the -al index, 0 to 6. These instances act as templates, and
	    	// each thread count gets new instances of their classes, with the same CAS types.
	    	TestableDataStructure<?>[] ds = new TestableDataStructure<?>[]{
	    			// Stacks
	    			new LockFreeStack<>(),
	    			new LockFreeStack<>(ConstBackoffCAS.class),
	    			new LockFreeStack<>(ExpBackoffCAS.class),
	    			new LockFreeStack<>(McsCAS.class),
	    			new LockFreeStack<>(ArrayBasedCAS.class),
	    			new LockFreeStack<>(TimeSliceCAS.class),
	    			new EBStack<>()};
	    	testDataStructures(ds);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
}
