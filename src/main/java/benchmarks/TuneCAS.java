/*
 * Prints a tab-separated header of parameter pairs, then one labelled row per thread count; the
 * pair loops run no test, so rows hold only their thread count.
 */
package benchmarks;

public class TuneCAS extends BenchmarkCAS{
	
	public static void main(String[] args){
		final int FROM1 = 1;
		final int STEP1 = 1;
		final int TO1 = 4;
		final int FROM2 = 1;
		final int STEP2 = 2;
		final int TO2 = 20;
		
		init(args);

        // header
        for(int i = FROM1; i <= TO1; i += STEP1){
            // j takes 1, 3, ..., 19, since 21 passes TO2, so each i gives ten columns, forty in
            // all.
            for(int j = FROM2; j <= TO2; j += STEP2){
                System.out.print("\t" + i + "#" + j);
            }
        }
        System.out.println();

        // Varying number of threads
        for(int threads = 0; threads <= Machine.MACHINE.availableThreads(); threads += 4){
            // Always test at least 2 threads
            if(threads == 0)
                CURRENT_NUM_OF_THREADS= 2;
            else
                CURRENT_NUM_OF_THREADS = threads;

			// With 8 available threads the rows read 2, 4, 8, because 0 is replaced by 2.
			System.out.print(CURRENT_NUM_OF_THREADS + " ");

            // Parameter combinations; no test is run for them
            for(int i = FROM1; i <= TO1; i += STEP1){
                for(int j = FROM2; j <= TO2; j += STEP2){
                }
            }
            System.out.println();
        }
    }
}
