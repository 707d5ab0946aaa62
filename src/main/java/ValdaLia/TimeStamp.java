package ValdaLia;

/**
 * A point in time in milliseconds; add() moves it on by whole seconds.
 */
public class TimeStamp implements Comparable<TimeStamp> {
  private long millis = System.currentTimeMillis();

  public static TimeStamp now() {
    return new TimeStamp();
  }

  public TimeStamp add(int seconds) {
    millis += seconds * 1000L;
    return this;
  }

  @Override
  public int compareTo(TimeStamp other) {
    return Long.compare(millis, other.millis);
  }
}
