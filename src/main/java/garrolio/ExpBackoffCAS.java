package garrolio;

import benchmarks.Machine;

/**
 * CAS implementation with exponential back-off algorithm.<br>
 * This class uses {@link #isRequiresRegisteredAccess()} (returns true) so that
 * each thread accesses its own exponential back-off state by its thread ID.
 */
public class ExpBackoffCAS<V> extends ScalableCAS<V> {

    /**
     * The maximal number of threads the machine that executes this code can
     * run.
     */
    private static final int MAX_NUMBER_OF_THREADS = 128;

    /**
     * The number of fallouts in a thread before backing off.
     */
    private static int CONTENTION_THRESHOLD;
    /**
     * In the exponential formula, the amount to multiply the failure count by
     * in the power part.
     */
    private static int COEFFICIENT;
    /**
     * In the exponential formula, the limit for the power part.
     */
    private static int LIMIT;

    static {
        switch (Machine.MACHINE) {
            case I7:
                CONTENTION_THRESHOLD = 2;
                COEFFICIENT = 9;
                LIMIT = 27;
                break;
            case CAPRICORN:
                CONTENTION_THRESHOLD = 1;
                COEFFICIENT = 1;
                LIMIT = 15;
                break;
            default:
                CONTENTION_THRESHOLD = 2;
                COEFFICIENT = 8;
                LIMIT = 24;
        }
    }

    /**
     * An array per-thread failure counters for the exponential formula.
     */
    private int[] failures = new int[MAX_NUMBER_OF_THREADS];

    public ExpBackoffCAS() {
        this(null);
    }

    public ExpBackoffCAS(V initialValue) {
        super(initialValue);
    }

    @Override
    public boolean isRequiresRegisteredAccess() {
        return true;
    }

    @Override
    public boolean scalableCompareAndSet(int threadID, V expect, V update) {
        if (compareAndSet(expect, update)) {
            if (failures[threadID] > 0) {
                // A success lowers the count by one instead of clearing it, so the back-off decays
                // gradually.
                failures[threadID]--;
            }
            return true;
        } else {
            // Post-increment, so myFailures is the count before this failure, and the stored count
            // is one higher.
            int myFailures = failures[threadID]++;
            if (myFailures > CONTENTION_THRESHOLD) {
                // The wait is 2^min(COEFFICIENT*failures, LIMIT). With the default values 8 and
                // 24, the first wait comes at myFailures 3, giving 2^24 = 16,777,216. LIMIT keeps
                // the shift below 31, so the int stays positive.
                int waitTime = 1 << Math.min(COEFFICIENT * myFailures, LIMIT);
                busyWait(waitTime);
            }
            return false;
        }
    }
}
