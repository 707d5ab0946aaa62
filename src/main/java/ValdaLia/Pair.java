package ValdaLia;

public class Pair {
  public Pair(Object first, Object second) {
  }
}
