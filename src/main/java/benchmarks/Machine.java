/*
 * Lists the benchmark machines with their hardware thread counts for one socket and in total.
 * MACHINE holds the machine in use, and setMultiSocket switches availableThreads from the first
 * count to the second; for example, POLLUX goes from 20 to 80.
 */
package benchmarks;

public enum Machine {
    I5(4),
    I7(8),
    POLLUX(20,80),
    SUN2000T(32),
    CAPRICORN(64,128);


    private final int HT_SINGLE_CPU;
    private final int HT_TOTAL;
    private int actualNumOfThreads;
    public static Machine MACHINE = I5;

    Machine(int hardwareThreads) {
        this(hardwareThreads, hardwareThreads);
    }

    Machine(int hardwareThreadsSingleCPU, int hardwareThreadsTotal) {
        HT_SINGLE_CPU = hardwareThreadsSingleCPU;
        HT_TOTAL = hardwareThreadsTotal;
        actualNumOfThreads = HT_SINGLE_CPU;
    }

    public void setMultiSocket() {
        actualNumOfThreads = HT_TOTAL;
    }

    public int availableThreads() {
        return actualNumOfThreads;
    }
}
