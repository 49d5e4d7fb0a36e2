/*
 * Wraps the inherited compareAndSet with per-thread back-off keyed by registered thread ID: each
 * thread's failure count rises with repeated failures and drops by one on each success, and once
 * it exceeds CONTENTION_THRESHOLD every failure busy-waits for a time that doubles COEFFICIENT
 * times per extra failure, capped at 2^LIMIT.
 */
package garrolio;

import benchmarks.Machine;

/**
 * CAS implementation with polynomial back-off algorithm.<br>
 * This class uses {@link #isRequiresRegisteredAccess()} (returns true) and
 * {@link #registerThread()} to allocate per-thread polynomial back-off state.
 */
public class PolyBackoffCAS<V> extends ScalableCAS<V> {

    /**
     * The maximal number of threads the machine that executes this code can
     * run.
     */
    private static final int MAX_NUMBER_OF_THREADS = 128;

    private static int CONTENTION_THRESHOLD;
    private static int COEFFICIENT;
    private static int LIMIT;

    static {
        switch (Machine.MACHINE) {
            case CAPRICORN:
                CONTENTION_THRESHOLD = 1;
                COEFFICIENT = 1;
                LIMIT = 15;
                break;
            default:
                CONTENTION_THRESHOLD = 1;
                COEFFICIENT = 6;
                LIMIT = 24;
        }
    }

    /**
     * Per-thread polynomial back off state object.
     */
    private static class Stats {
        int failures, windowCounter;
    }

    private Stats[] stats = new Stats[MAX_NUMBER_OF_THREADS];

    public PolyBackoffCAS() {
        this(null);
    }

    public PolyBackoffCAS(V initialValue) {
        super(initialValue);
    }

    @Override
    public synchronized int registerThread() {
        int ret = super.registerThread();
        stats[ret] = new Stats();
        return ret;
    }


    @Override
    public boolean isRequiresRegisteredAccess() {
        return true;
    }

    @Override
    public boolean scalableCompareAndSet(int threadID, V expect, V update) {
        // Filled only by registerThread, so threadID must come from it.
        Stats myStats = stats[threadID];
        if (compareAndSet(expect, update)) {
            if (myStats.failures > 0) {
                myStats.failures--;
            }
            myStats.windowCounter = 0;
            return true;
        } else {
            // Raising failures from f needs windowCounter consecutive failures with
            // 2^windowCounter > f: from 0 or 1 one failure suffices, from 2 or 3 it takes two, and
            // from 4 to 7 it takes three.
            if ((1 << ++myStats.windowCounter) > myStats.failures) {
                myStats.failures++;
                myStats.windowCounter = 0;
            }
            if (myStats.failures > CONTENTION_THRESHOLD) {
                // With the defaults, 2 failures give 1 << 12 = 4096, and 4 or more give the cap 1
                // << 24.
                int waitTime = 1 << Math.min(COEFFICIENT * myStats.failures, LIMIT);
                busyWait(waitTime);
            }
            return false;
        }
    }
}
