/*
 * Fills a new array of the requested length from one shared SecureRandom.
 */
package ValdaLia;

import java.security.SecureRandom;

class RandomBytes {
  private static final SecureRandom random = new SecureRandom();

  static byte[] generate(int count) {
    byte[] result = new byte[count];
    random.nextBytes(result);
    return result;
  }
}
