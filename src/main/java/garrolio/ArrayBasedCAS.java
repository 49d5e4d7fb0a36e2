package garrolio;

import benchmarks.Machine;

/**
 * Implementation of ArrayBased CAS, from
 * "ALock: Blending Lock and CAS Implementations in Multithreaded Programs".
 * 
 * Notes: The machine's maximum number of threads must be known at runtime, and
 * is set to be 128.
 * 
 */
public class ArrayBasedCAS<V> extends ScalableCAS<V> {

    /**
     * The maximal number of threads the machine that executes this code can
     * run.
     */
    private static final int MAX_NUMBER_OF_THREADS = 128;

    /**
     * Minimal number of consecutive failures that enter contention mode.
     */
    private static int CONTENTION_THRESHOLD;

    /**
     * Minimal number of operations to be executed in contention mode.
     */
    private static int NUM_OF_OPS;

    /**
     * Maximal wait time in contention mode.
     */
    private static int MAX_WAIT;

    static {
        // Tuning is fixed once at class load from the machine kind, so every instance in the
        // process shares these thresholds.
        switch (Machine.MACHINE) {
            case I7:
                CONTENTION_THRESHOLD = 2;
                NUM_OF_OPS = 100000;
                MAX_WAIT = 10000000;
                break;
            case CAPRICORN:
                CONTENTION_THRESHOLD = 14;
                NUM_OF_OPS = 100;
                MAX_WAIT = 100000;
                break;
            default:
                CONTENTION_THRESHOLD = 2;
                NUM_OF_OPS = 10000;
                MAX_WAIT = 1000000;
        }
    }

    /**
     * An array of records.
     */
    private ThreadRecord[] tRecords = new ThreadRecord[MAX_NUMBER_OF_THREADS];
    /**
     * The shared location that contains the lock owner.
     */
    private ScalableCAS<Integer> owner = new ScalableCAS<Integer>(-1);

    public ArrayBasedCAS() {
        this(null);
    }

    public ArrayBasedCAS(V initialValue) {
        super(initialValue);
    }

    @Override
    public int registerThread() {
        int ret = super.registerThread();
        // The record must exist before this ID is used in any other method, and the ID must lie in
        // 0..127 to index the array.
        tRecords[ret] = new ThreadRecord();
        return ret;
    }

    @Override
    public void deregisterThread(int threadID) {
        // A null slot makes signalNextThread skip this ID when handing the lock on.
        tRecords[threadID] = null;
        super.deregisterThread(threadID);
    }

    @Override
    public boolean isRequiresRegisteredAccess() {
        return true;
    }

    @Override
    public boolean scalableCompareAndSet(int threadID, V expect, V update) {
        ThreadRecord myRecord = tRecords[threadID];
        // The mode is read before it may change below, so this attempt runs in the mode that
        // scalableGet saw.
        boolean ret = compareAndSet(expect, update, myRecord.contentionMode);

        // In contention mode every call counts toward NUM_OF_OPS, whether the CAS succeeded or
        // not. The owner slot keeps this thread's ID between calls, so its next scalableGet passes
        // the owner check without waiting.
        if (myRecord.contentionMode) { // if in contention mode - update
                                       // contention mode operation counting and
                                       // signal the next thread
            signalNextThread(threadID);
        } else {
            if (ret) { // reset contention mode count
                myRecord.modeCount = 0;
            } else { // count fallouts to enter contention mode
                // A success resets the count, so only consecutive failures count. With a threshold
                // of 2, two failures in a row switch modes. The counter restarts and is reused to
                // count contention-mode operations.
                if (++myRecord.modeCount >= CONTENTION_THRESHOLD) {
                    myRecord.modeCount = 0;
                    myRecord.contentionMode = true;
                }
            }
        }

        return ret;
    }

    /**
     * Updates the contention mode counter and signal the next thread to
     * execute.
     * 
     * @param threadID
     */
    private void signalNextThread(int threadID) {
        ThreadRecord myRecord = tRecords[threadID];

        // With NUM_OF_OPS of 10000, the thread keeps the lock for 10000 operations before passing
        // it on.
        if (++myRecord.modeCount >= NUM_OF_OPS) { // Time to exit contention
                                                  // mode.
            myRecord.modeCount = 0;
            myRecord.contentionMode = false;

            // Signal the next thread that is asking for the lock.
            for (int i = (threadID + 1) % MAX_NUMBER_OF_THREADS; i != threadID; i = (i + 1)
                    % MAX_NUMBER_OF_THREADS) {
                // The scan starts after this ID and wraps modulo 128, so waiters are served
                // round-robin. For example, thread 127 checks 0, 1 and so on, and stops before
                // reaching itself.
                ThreadRecord record = tRecords[i]; // read once: the slot may be cleared meanwhile
                if (record != null && record.request == 1) {
                    // The owner is set before the request is cleared, so a waiter that sees
                    // request 0 already finds its ID in owner.
                    owner.set(i);
                    record.request = 0;
                    return;
                }
            }

            // No other thread asks for the lock, make the lock available to the
            // next asking thread.
            owner.set(-1);
        }
    }

    @Override
    public V scalableGet(int threadID) {
        // no need to return a stable value, return the value directly
        ThreadRecord myRecord = tRecords[threadID];

        if (myRecord.contentionMode) { // if in contention mode - return the
                                       // value associated with the recently
                                       // released thread's lock
            if (owner.get() != threadID) { // if thread is asking for the lock
                                           // or not the lock owner
                if (owner.get() == -1) { // if the lock is available
                    // Only one thread can move the owner from -1 to its own ID. A loser falls
                    // through and queues a request.
                    if (owner.compareAndSet(-1, threadID)) // and the thread
                                                           // could obtain it,
                                                           // return the value
                                                           // associated with
                                                           // the lock it
                                                           // obtained
                        return value;
                    // otherwise it's either still -1 or other thread ID. assume
                    // there's another thread waiting
                }

                // the lock is still locked
                myRecord.request = 1;

                // busy-wait to get the lock
                long waitTime = MAX_WAIT;
                // The spin is bounded by MAX_WAIT decrements. On timeout the thread goes ahead
                // without holding the lock.
                while (myRecord.request == 1 && waitTime > 0)
                    waitTime--;

                // Clearing the flag withdraws this thread, so the scan in signalNextThread no
                // longer picks it.
                if (myRecord.request == 1) { // lock is still not available,
                                             // clear the request flag and
                                             // continue operations on this
                                             // thread
                    myRecord.request = 0;
                }
            }
        }

        return value;
    }

    // FIXME: a good compiler (which I do not have at hand) will change the
    // underlying
    // code of an array-based CAS when it has no use for the padding (which is
    // this case).
    // To prevent this I've written this funcition.
    public static long sumPaddingToPreventOptimization(ArrayBasedCAS<?> cas) {
        long sum = 0;
        // Every padding field of every registered record is read, so the padding counts as used.
        for (int i = 0; i < cas.tRecords.length; i++) {
            ThreadRecord tRecord = cas.tRecords[i];
            if (tRecord == null) // unregistered ID
                continue;
            sum += tRecord.pad01 + tRecord.pad02 + tRecord.pad03
                    + tRecord.pad04 + tRecord.pad05 + tRecord.pad06
                    + tRecord.pad07 + tRecord.pad08 + tRecord.pad09
                    + tRecord.pad10 + tRecord.pad11 + tRecord.pad12
                    + tRecord.pad13 + tRecord.pad14 + tRecord.pad15
                    + tRecord.pad16 + tRecord.pad17 + tRecord.pad18
                    + tRecord.pad19 + tRecord.pad20 + tRecord.pad21
                    + tRecord.pad22 + tRecord.pad23 + tRecord.pad24
                    + tRecord.pad25 + tRecord.pad26 + tRecord.pad27
                    + tRecord.pad28;
        }

        return sum;
    }

    /**
     * A single thread record.
     */
    static class ThreadRecord {
        // Avoid false sharing by padding the object with some more integers. May
        // prevent optimizations by a good compiler.
        volatile int pad01 = 1, pad02 = 2, pad03 = 3, pad04 = 4, pad05 = 5,
                pad06 = 6, pad07 = 7, pad08 = 8, pad09 = 9, pad10 = 10,
                pad11 = 11, pad12 = 12, pad13 = 13, pad14 = 14;

        /**
         * Set to 1 while the thread is asking for the lock, 0 otherwise.
         */
        volatile int request;
        /**
         * The current number of operations for the current mode (normal or
         * contentional.)
         */
        int modeCount;
        /**
         * True when in contention mode, false otherwise.
         */
        boolean contentionMode;

        // Avoid false sharing by padding the object with some more integers. May
        // prevent optimizations by a good compiler.
        volatile int pad15 = 1, pad16 = 2, pad17 = 3, pad18 = 4, pad19 = 5,
                pad20 = 6, pad21 = 7, pad22 = 8, pad23 = 9, pad24 = 10,
                pad25 = 11, pad26 = 12, pad27 = 13, pad28 = 14;
    }
}
