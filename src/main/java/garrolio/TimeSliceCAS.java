package garrolio;

import benchmarks.Machine;

import java.util.concurrent.ThreadLocalRandom;

public class TimeSliceCAS<V> extends ScalableCAS<V>  {
  private static int PARALLEL_THREADS;
  private static int QUANTA_SIZE;

  static {
    switch (Machine.MACHINE) {
      case I7:
        PARALLEL_THREADS = 1;
        QUANTA_SIZE = 25; 
        break;
      case CAPRICORN:
        PARALLEL_THREADS = 10;
        QUANTA_SIZE = 6; 
        break; 
      default:
        PARALLEL_THREADS = 1;
        QUANTA_SIZE = 20;
        break;
    }
  }
  
  /** 
   * Default constructor.
   */
  public TimeSliceCAS() {
    this(null);
  }

  /**
   * Constructor.
   * 
   * @param initialValue the initial value
   */
  public TimeSliceCAS(V initialValue) {
    super(initialValue);
  }

  /*
   * (non-Javadoc)
   * @see garrolio.ScalableCAS#scalableCompareAndSet(java.lang.Object, java.lang.Object)
   */
  @Override
  public boolean scalableCompareAndSet(V expect, V update) {    
    if (compareAndSet(expect, update)) {
      return true;
    }
    
    // Back-off runs only when registered threads outnumber the parallel slots.
    if (nThreads > PARALLEL_THREADS) {
      // On failure, pick a random time slice and spin until it comes around.
      long sliceNum = ThreadLocalRandom.current().nextInt(nThreads / PARALLEL_THREADS); 

      // Shifting by QUANTA_SIZE groups time into 2^QUANTA_SIZE ns slices; 20 gives about 1.05 ms.
      // With 10 threads and one parallel slot, a thread may wait up to about 10 slices. It then
      // returns false, so the caller must reread and retry.
      while (sliceNum != ((System.nanoTime() >> QUANTA_SIZE) % nThreads) / PARALLEL_THREADS) {}
    }

    return false;
  }  
}
