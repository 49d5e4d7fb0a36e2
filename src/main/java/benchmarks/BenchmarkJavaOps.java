/*
 * Times simple operations in isolation: countdown loops of growing length, a reader and writer
 * thread pair sharing volatile fields, and a million draws from each of two random generators.
 * Each case is a Runnable handed to test. test first runs it on a fresh thread a number of times
 * as warm-up, then runs it that many more times while timing each run, and prints the mean,
 * smallest and largest wall time per run.
 */
package benchmarks;

import java.util.Random;

import garrolio.util.XSRandom;

@SuppressWarnings("unused")
public class BenchmarkJavaOps {
	private static final int MEASURE_REPEATS = 100;
	private static final int WARM_UP_REPEATS = 100;
	private static final boolean VERBOSE = false;

	public static void main(String[] args){
		// Loop lengths are 1,000, 10,000, 100,000, 1,000,000 and 10,000,000, since the next value,
		// 100,000,000, fails the bound.
		for(long l=1000; l<100000000; l*=10){
			testIterationsLength(l);
		}
		testVolatile();
		testRandomGen(new Random());
		testRandomGen(new XSRandom());
	}

	private static void test(Runnable runnable) {
		double summedTime = 0.0;
	    long min = Long.MAX_VALUE;
	    long max = Long.MIN_VALUE;
	    Thread t;
	    for(int i=0; i<WARM_UP_REPEATS; i++){
	    	t = new Thread(runnable);
	    	t.start();
	        try {
	            t.join();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }
	    for (int i = 0; i < MEASURE_REPEATS; i++) {
			t = new Thread(runnable);
			// Each measured time covers starting and joining the thread as well as the work inside
			// run.
			long startTime = System.nanoTime();
	        t.start();
	        try {
	            t.join();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	        final long elapsedTime = System.nanoTime() - startTime;
	        // The sum is divided by MEASURE_REPEATS for the mean, so warm-up runs never enter the
	        // figures.
	        summedTime += elapsedTime;
	        if(elapsedTime > max){
            	max = elapsedTime;
            }
            if(elapsedTime < min){
            	min = elapsedTime;
            }
		}
	    System.out.format("mean: %,.2fns ; min: %,dns ; max: %,dns \n\n",
	    		summedTime/MEASURE_REPEATS, min, max);
	}

	private static void testIterationsLength(final long n) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				long waitTime = n;
	            while (waitTime>0) waitTime--;
			}
		};
		System.out.format("testIterations(%,d)\n",n);
		test(runnable);
	}

	private static void testRandomGen(final Random rand) {
		final int REPEATS = 1000000;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (int i=0; i<REPEATS; i++){
					if(rand.nextInt() == 0){
						System.nanoTime(); //dummy call
					}
				}
			}
		};

		test(runnable);
	}
	
	private static void testVolatile() {
		Runnable runnable = new Runnable() {
			class Record{
				volatile int v1, v2; volatile boolean signal;}
			static final int ITERATIONS_NUM = 10_000_000;

			@Override
			public void run() {
				final Record rec = new Record();
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						int sum = 0;
						// The reader spins until the writer sets signal, and because signal is
						// volatile, that write becomes visible and ends the loop.
						while(!rec.signal)
							sum += rec.v1;
						sum += rec.v1+rec.v2;
						
						System.out.format("Reader has terminated, v1=%d, sum=%d\n", rec.v1, sum);
					}
				});
				Thread writer = new Thread(new Runnable() {
					@Override
					public void run() {
						int sum = 0;
						for(int i=0; i<ITERATIONS_NUM; i++){
							rec.v1 = i;
						}
						// signal is written only after all 10,000,000 writes to v1, so once the
						// reader sees it, its next read of v1 gives 9,999,999.
						rec.signal = true;						
						System.out.println("Writer has terminated. sum="+sum);
					}
				});
				reader.start(); writer.start();
				try {reader.join(); writer.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}};
		System.out.println("testVolatile: ");
		test(runnable);
	}
}
