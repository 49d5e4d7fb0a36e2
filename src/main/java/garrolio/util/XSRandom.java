package garrolio.util;

import java.util.Random;

/**
 * A random number generator which employs marsaglia-xorshift. 
 *
 */
public class XSRandom extends Random {
  private static final long serialVersionUID = 8641560235628013809L;
  private long seed;
  
  public XSRandom() {
    this(System.nanoTime());
  }
  
  /**
   * Constructor.
   * 
   * @param seed Initial seed.
   */
  public XSRandom(long seed) {
    this.seed = seed;
  }
  
  /**
   * Sets the xorshift state that next reads.
   */
  @Override
  public synchronized void setSeed(long seed) {
    this.seed = seed;
  }

  /* (non-Javadoc)
   * @see java.util.Random#next(int)
   */
  @Override
  public int next(int nbits) {
    long x = seed;
    x ^= (x << 21);
    x ^= (x >>> 35);
    x ^= (x << 4);
    seed = x;
    // Keeps the low nbits of the state, so next(10) lies in 0..1023. A zero seed stays zero
    // forever.
    x &= ((1L << nbits) -1);
    return (int) x;
  }

  
  public static void main(String[] args) {
    XSRandom rand = new XSRandom();
    
    int n = 0;
    for (int i = 0; i < 1000; i++) {
      // 123 of 1024 values exceed 900, so roughly 120 of the 1000 draws should count.
      if (rand.next(10) > 900) {
        n++;
      }
    }
    
    System.out.println(n);
  }
}
