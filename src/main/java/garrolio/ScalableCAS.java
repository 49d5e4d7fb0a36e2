package garrolio;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sun.misc.Unsafe;

/**
 * A base class for scalable CAS algorithms.
 * 
 *
 * @param <V> The type of the CAS protected object. 
 */
public class ScalableCAS<V> implements Serializable {
  private static final long serialVersionUID = 1326684818672474311L;

  // Initialize Unsafe machinery.
  private static final Unsafe UNSAFE;
  private static final long valueOffset;

  /**
   * Source of seeds for marsaglia-xorshift.
   */
  private static final AtomicInteger TICKET;

  static {
    try {
      // Unsafe is fetched reflectively because Unsafe.getUnsafe() rejects callers outside the
      // bootstrap class loader.
      Field f = Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      UNSAFE = (Unsafe) f.get(null);
      // The offset is bound to the field named "value"; renaming that field makes class
      // initialisation fail with an Error.
      valueOffset = UNSAFE.objectFieldOffset (ScalableCAS.class.getDeclaredField("value"));
    } catch (Exception ex) { throw new Error(ex); }
    TICKET = new AtomicInteger();
  }

  /**
   * CAS protected entity.
   */
  protected volatile V value;

  /**
   * Whether statistics should be collected.
   */
  public static final boolean COUNT_STATISTICS = false;
  
  /**
   * Maximum number of threads.
   */
  protected static final int MAX_THREADS = 128;

  /**
   * Number of registered threads.
   */
  protected int nThreads;

  /**
   * The highest registered thread id. 
   */
  protected int highestThreadID;

  /**
   * Flags denoting whether a thread id is registered. 
   */
  protected boolean[] registeredThreads;
  
  /**
   * Statistics gatherer.
   */
  protected ConcurrentHashMap<String, Stats> stats;

  protected static final int NONE = -1;
  protected static final int TRUE = 1;
  protected static final int FALSE = 0;

  /**
   * A class for holding various statistics.
   *
   */
  public static class Stats {
    public int success = 0;
    public int failures = 0;
    public int successInContention = 0;
    public int failuresInContention = 0;
    public double deviation = 0;

    public Stats add(Stats other) {
      Stats ret = new Stats();

      ret.success = success + other.success;
      ret.failures = failures + other.failures;
      ret.successInContention = successInContention + other.successInContention;
      ret.failuresInContention = failuresInContention + other.failuresInContention;
      // This is a pairwise mean, so chained adds weight later operands more heavily than an
      // overall mean would.
      ret.deviation = (deviation + other.deviation)/2;

      return ret;
    }

    public String toString() {
      // Output order is success, successInContention, failures, failuresInContention, deviation.
      return String.format("%d %d %d %d %.3f", success, successInContention, 
          failures, failuresInContention, deviation);
    
    }
  }

  /**
   * Constructor.
   * 
   * @param initialValue the initial value
   */
  public ScalableCAS(V initialValue) {
    value = initialValue;
    registeredThreads = new boolean[MAX_THREADS];
    stats = new ConcurrentHashMap<String, Stats>();
  }

  /**
   * Constructor.
   */
  public ScalableCAS() {
    this(null);
  }

  /**
   * Busy wait for a number of iterations.
   * 
   * The operation employs marsaglia-xorshift to generate pseudo-random numbers,
   * which mimics real work and helps stabilize thread scheduling.
   * 
   * @param nIterations Number of iterations to busy wait for.
   */
  protected static void busyWait(int nIterations) {
    int k =  nIterations;
    // Runs nIterations + 1 times; a negative count skips the loop.
    for (long i = nIterations; i >= 0; i--) {
      k = marsagliaNext(k);
    }
    // Using k keeps the loop's result live, so the JIT cannot drop the loop as dead code.
    if (k == 0) {
      System.nanoTime();
    }
  }
  
  /**
   * Advance marssaglia-xorshift and generate the next random number.
   * 
   * @param v Previous number, or zero to initialize. 
   * @return Next number.
   */
  private static int marsagliaNext(int v) {
    // Xorshift maps zero to zero, so a zero state takes a fresh nonzero seed from TICKET instead
    // of sticking.
    if (v == 0) {
      v = TICKET.getAndIncrement() + 1;
    }
    v ^= v << 6;
    v ^= v >>> 21;
    v ^= v << 7;

    return v;
  }

  /**
   * Register a new thread.
   * 
   * Must be called from each thread prior to any subsequent invocations of 
   * scalableGet() or scalableCompareAndSet().
   * 
   * @return New thread ID.
   */
  public synchronized int registerThread() {
    // The array has MAX_THREADS slots, so the scan finds the lowest free id whenever this check
    // passes.
    if (nThreads < MAX_THREADS) {
      for (int i = 0; i < registeredThreads.length; i++) {
        if (!registeredThreads[i]) {
          registeredThreads[i] = true;
          nThreads++;
          if (i > highestThreadID) {
            highestThreadID = i;
          }

          // Statistics are keyed by thread name, so registering, CAS and deregistering must happen
          // on the same thread. Same-named threads share one entry.
          stats.put(Thread.currentThread().getName(), new Stats());

          return i;
        }
      }
    }

    throw new RuntimeException("Exceeded MAX_THREADS: " + MAX_THREADS);
  }

  /**
   * Deregister a previously registered thread.
   * 
   * Must be called prior to thread termination if scalableGet() or 
   * scalableCompareAndSet() were invoked.
   * 
   * @param threadID The thread ID obtained through the call to registerThread().
   */
  public synchronized void deregisterThread(int threadID) {
    // Removes the calling thread's entry, not the entry belonging to threadID.
    stats.remove(Thread.currentThread().getName());

    registeredThreads[threadID] = false;
    nThreads--;

    // When the top id leaves, the next lower registered id becomes the highest, or -1 if none
    // remain.
    if (threadID == highestThreadID) {
      int i;
      for (i = threadID - 1; i >= 0; i--) {
        if (registeredThreads[i]) {
          break;
        }
      }

      highestThreadID = i;
    }
  }

  /**
   * Whether deregistering threads using deregisterThread() is required.
   * 
   * @return True if required.
   */
  public boolean isRequiresRegisteredAccess() {
    // The base class needs no deregistration.
    return false;
  }

  /**
   * Returns acquired statistics.
   * 
   * @return The statistics summed over all registered threads.
   */
  public Stats getStats() {
    Stats ret = new Stats();

    ret.deviation = calcDeviation();

    for (Stats s : stats.values()) {
      ret.success += s.success;
      ret.failures += s.failures;
      ret.successInContention += s.successInContention;
      ret.failuresInContention += s.failuresInContention;
    }

    return ret;
  }

  /**
   * Computes the deviation in thread progression.
   * 
   * @return The deviation in success rates.
   */
  private double calcDeviation() {
    int n = 0;
    double sum = 0;
    for (Stats s : stats.values()) {
      // Only threads with at least one success count toward n and the average.
      if (s.success > 0) {
        sum += s.success;
        n++;
      }
    }

    if (n == 0 || sum == 0) {
      return 0;
    }

    double avg = sum / n;
    sum = 0;

    for (Stats s : stats.values()) {
      sum += (s.success - avg) * (s.success - avg);
    }

    // Standard deviation over mean. Successes 10 and 30 give avg 20 and sqrt((100+100)/2) = 10, so
    // the result is 0.5.
    return Math.sqrt(sum / n) / avg;      
  }

  /**
   * Gets the current value.
   * 
   * @return the current value
   */
  public V get() {
    return value;
  }

  /**
   * Gets an approximated value from a scalable CAS object.
   * 
   * Must be preceded by a call to registerThread().
   * Should be followed by a call to deregisterThread().
   * 
   * @return An approximated value.
   */
  public V scalableGet() {
    return value;
  }

  /**
   * Gets an approximated value from a scalable CAS object.
   * 
   * Must be preceded by a call to registerThread().
   * Should be followed by a call to deregisterThread().
   * 
   * @return An approximated value.
   */
  public V scalableGet(int threadID) {
    // The base class ignores threadID.
    return scalableGet();
  }

  /**
   * Sets to the given value.
   *
   * @param newValue the new value
   */
  public void set(V newValue) {
    value = newValue;
  }

  /**
   * Eventually sets to the given value.
   *
   * @param newValue the new value
   */
  public final void lazySet(V newValue) {
    // The ordered store is not reordered with earlier writes, but other threads may see it late.
    UNSAFE.putOrderedObject(this, valueOffset, newValue);
  }

  /**
   * Atomically sets the value to the given updated value
   * if the current value {@code ==} the expected value.
   * @param expect the expected value
   * @param update the new value
   * @return {@code true} if successful. False return indicates that
   * the actual value was not equal to the expected value.
   */
  public boolean compareAndSet(V expect, V update) {
    boolean ret = UNSAFE.compareAndSwapObject(this, valueOffset, expect, update);

    // This compile-time constant is false, so the block is compiled out. When it is enabled, the
    // calling thread must be registered or its Stats lookup yields null.
    if (COUNT_STATISTICS) {
      Stats s = stats.get(Thread.currentThread().getName());

      if (ret) {
        // With more than one registered thread, every outcome counts as contended.
        if (nThreads > 1) {
          s.successInContention++;
        } else {
          s.success++;
        }
      } else {
        if (nThreads > 1) {
          s.failuresInContention++;
        } else {
          s.failures++;
        }
      }
    }

    return ret;
  }

  /**
   * The caller, not nThreads, decides whether the outcome counts as contended.
   */
  protected boolean compareAndSet(V expect, V update, boolean isContentionMode) {
    boolean ret = UNSAFE.compareAndSwapObject(this, valueOffset, expect, update);

    if (COUNT_STATISTICS) {
      Stats s = stats.get(Thread.currentThread().getName());

      if (ret) {
        if (isContentionMode) {
          s.successInContention++;
        } else {
          s.success++;
        }
      } else {
        if (isContentionMode) {
          s.failuresInContention++;
        } else {
          s.failures++;
        }
      }
    }

    return ret;
  }

  /**
   * Performs a scalable compare-and-swap operation on a given object.
   * 
   * Must be preceded by a call to registerThread().
   * Should be followed by a call to deregisterThread().
   * 
   * @param expect The expected current value of the object.
   * @param update The desired new value for the object.
   * @return True if the new value has been assigned.
   */
  public boolean scalableCompareAndSet(V expect, V update) {
    return compareAndSet(expect, update);
  }

  /**
   * Performs a scalable compare-and-swap operation on a given object.
   * 
   * Must be preceded by a call to registerThread().
   * Should be followed by a call to deregisterThread().
   * 
   * @param threadID The ID of the calling thread.
   * @param expect The expected current value of the object.
   * @param update The desired new value for the object.
   * @return True if the new value has been assigned.
   */
  public boolean scalableCompareAndSet(int threadID, V expect, V update) {
    return scalableCompareAndSet(expect, update);
  }

  /**
   * Sets the value to the given updated value
   * if the current value {@code ==} the expected value.
   * 
   * <p>The check and the assignment are not performed atomically, so this
   * is only rarely an appropriate alternative to {@code compareAndSet}.
   *
   * @param expect the expected value
   * @param update the new value
   * @return {@code true} if successful.
   */
  public final boolean weakCompareAndSet(V expect, V update) {
    if (expect != value) {
      return false;
    }

    value = update;
    return true;
  }

  /**
   * Atomically sets to the given value and returns the previous value.
   * 
   * @param newValue The new value.
   * @return the previous value
   */
  public final V getAndSet(V newValue) {
    // Retries until the swap succeeds and goes through the scalable methods, so subclass back-off
    // applies.
    for (;;) {
      V x = scalableGet();
      if (scalableCompareAndSet(x, newValue)) {
        return x;
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return String.valueOf(scalableGet());
  }
}
