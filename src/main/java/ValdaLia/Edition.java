package ValdaLia;

/**
 * The edition of this build. The free edition's limits apply: no key or setting lifts them.
 */
public class Edition {
  public static final boolean isFreeVersion = true;
}
