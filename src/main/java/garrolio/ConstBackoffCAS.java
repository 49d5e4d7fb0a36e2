/*
 * Wraps the inherited compareAndSet so that each failed attempt busy-waits a fixed,
 * machine-dependent time and then returns false without retrying.
 */
package garrolio;

import benchmarks.Machine;

/**
 * CAS implementation with constant back-off algorithm.
 */
public class ConstBackoffCAS<V> extends ScalableCAS<V> {

    /**
     * The time to wait in case a CAS operation fails.
     */
    private static int WAIT_TIME;

    static {
        // Chosen once at class load from Machine.MACHINE; any machine other than I7 or CAPRICORN
        // gets the default.
        switch (Machine.MACHINE) {
            case I7:
                WAIT_TIME = 1000000;
                break;
            case CAPRICORN:
                WAIT_TIME = 1000;
                break;
            default:
                WAIT_TIME = 100000;
        }
    }

    public ConstBackoffCAS() {
        this(null);
    }

    public ConstBackoffCAS(V initialValue) {
        super(initialValue);
    }

    @Override
    public boolean scalableCompareAndSet(V expect, V update) {
        if (compareAndSet(expect, update)) {
            return true;
        } else {
            busyWait(WAIT_TIME);
            return false;
        }
    }
}
