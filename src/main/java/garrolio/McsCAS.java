package garrolio;

import benchmarks.Machine;

/**
 * Implementation of Mcs "CAS", from
 * "ALock: Blending Lock and CAS Implementations in Multithreaded Programs".
 * 
 * This class is an adaptation of the Mcs mutual-exclusion lock given in
 * "Algorithms for Scalable Synchronization on Shared-Memory Multiprocessors".
 * 
 * Notes: The machine's maximum number of threads must be known at runtime, and
 * is set to be 128.
 * 
 */
public class McsCAS<V> extends ScalableCAS<V> {

    /**
     * The maximal number of threads the machine that executes this code can
     * run.
     */
    private static final int MAX_NUMBER_OF_THREADS = 128;

    /**
     * Minimal number of consecutive failures that enter contention mode.
     */
    private static int ENTER_CONTENTION_MODE;
    /**
     * Minimal number of operations to be executed in contention mode.
     */
    private static int EXIT_CONTENTION_MODE;

    /**
     * Maximal wait time in contention mode.
     */
    private static int MAX_WAIT;

    static {
        switch (Machine.MACHINE) {
        case I7:
            ENTER_CONTENTION_MODE = 8;
            EXIT_CONTENTION_MODE = 10000;
            MAX_WAIT = 10000000;
            break;
        case CAPRICORN:
            ENTER_CONTENTION_MODE = 14;
            EXIT_CONTENTION_MODE = 10;
            MAX_WAIT = 100000;
            break;
        default:
            ENTER_CONTENTION_MODE = 8;
            EXIT_CONTENTION_MODE = 10000;
            MAX_WAIT = 1000000;
        }
    }

    /**
     * An array of records.
     */
    private ThreadRecord[] tRecords = new ThreadRecord[MAX_NUMBER_OF_THREADS];
    /**
     * The shared location that contains the ID of the last thread in the lock
     * queue.
     */
    private ScalableCAS<Integer> tail = new ScalableCAS<Integer>(-1);

    public McsCAS() {
        this(null);
    }

    public McsCAS(V initialValue) {
        super(initialValue);
    }

    @Override
    public int registerThread() {
        int ret = super.registerThread();
        tRecords[ret] = new ThreadRecord();
        return ret;
    }

    @Override
    public void deregisterThread(int threadID) {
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
        // The mode is read before it may change below, so the queue entered in scalableGet is the
        // one released here.
        boolean ret = compareAndSet(expect, update, myRecord.contentionMode);

        if (myRecord.contentionMode) { // if in contention mode - release the
                                       // stripped lock
            if (myRecord.next == -1) {
                // If tail still names this thread, resetting it to -1 empties the queue. A failed
                // CAS means a successor has swapped itself into tail but has not yet written next,
                // so the thread waits for that link.
                if (!tail.compareAndSet(threadID, -1)) {
                    // Busy-wait until my successor records his thread ID.
                    long wait = MAX_WAIT;
                    // The wait is bounded by MAX_WAIT. If no link appears, nobody is notified, and
                    // the successor leaves on its own bounded wait.
                    while (myRecord.next == -1 && wait > 0) {
                        wait--;
                    }

                    int successor = myRecord.next;
                    if (successor != -1) {
                        tRecords[successor].notify = 1;
                    }
                }
            } else {
                int successor = myRecord.next;
                tRecords[successor].notify = 1;
            }

            // The queue lock is released after every contention-mode operation. modeCount only
            // decides when to leave the mode, after 10000 operations by default.
            if (++myRecord.modeCount >= EXIT_CONTENTION_MODE) {
                myRecord.modeCount = 0;
                myRecord.contentionMode = false;
            }
        } else { // count fallouts to enter contention mode
            if (ret) { // reset contention mode count
                myRecord.modeCount = 0;
            } else {
                // A success resets the count, so only consecutive failures count, 8 by default,
                // before the thread joins the queue.
                if (++myRecord.modeCount >= ENTER_CONTENTION_MODE) {
                    myRecord.modeCount = 0;
                    myRecord.contentionMode = true;
                }
            }
        }

        return ret;
    }

    @Override
    public V scalableGet(int threadID) {
        // no need to return a stable value, return the value directly
        ThreadRecord myRecord = tRecords[threadID];

        if (myRecord.contentionMode) { // if in contention mode - get the stripped Mcs lock
            // next is reset before enqueuing, so a successor left from an earlier round is not
            // notified.
            myRecord.next = -1;
            // getAndSet atomically appends this thread as tail. A result of -1 means the queue was
            // empty and the lock is taken at once.
            int pred = tail.getAndSet(threadID);
            if (pred != -1) { // if lock is locked, wait for notification from the
                           // lock owner
                // Cleared before linking, so a release that follows the link is not overwritten.
                myRecord.notify = 0;

                tRecords[pred].next = threadID;

                // Busy-wait until the lock owner notifies. If taking too much, get
                // out of the function
                long wait = MAX_WAIT;
                // The spin is bounded by MAX_WAIT. On timeout the thread proceeds without
                // notification.
                while (myRecord.notify == 0 && wait > 0) {
                    wait--;
                }
            }
        }

        return value;
    }

    // FIXME: a good compiler (which I do not have at hand) will change the
    // underlying code of an array-based CAS when it has no use for the padding
    // (which is this case).
    // To prevent this I've written this function.
    public static long sumPaddingToPreventOptimization(McsCAS<?> cas) {
        long sum = 0;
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
         * The thread ID of my successor's thread.
         */
        volatile int next = -1;
        /**
         * A notify signal from other threads (either my predecessor or the
         * current lock's critical section owner).
         */
        volatile int notify;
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
