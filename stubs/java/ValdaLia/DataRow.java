// Stand-in for the host engine's row: the named, multi-valued attributes behind an item.
package ValdaLia;

import java.util.Vector;

public class DataRow {
  private Vector<String> names = new Vector<>();
  private Vector<Vector<String>> values = new Vector<>();

  private int indexOf(String name) {
    for (int i = 0; i < names.size(); i++) {
      if (names.get(i).equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  public String getValue(String name) {
    return getValue(name, 1);
  }

  public String getString(String name) {
    return getValue(name, 1);
  }

  // index counts from 1.
  public String getValue(String name, int index) {
    int i = indexOf(name);
    if (i < 0 || index < 1 || index > values.get(i).size()) {
      return "";
    }
    return values.get(i).get(index - 1);
  }

  public int getCount(String name) {
    int i = indexOf(name);
    return i < 0 ? 0 : values.get(i).size();
  }

  // Names as first written; a pattern ending in '*' matches every name that starts with the rest.
  public Vector getNames(String pattern) {
    Vector<String> result = new Vector<>();
    String p = pattern.toLowerCase();
    boolean prefix = p.endsWith("*");
    if (prefix) {
      p = p.substring(0, p.length() - 1);
    }
    for (String name : names) {
      String lower = name.toLowerCase();
      if (prefix ? lower.startsWith(p) : lower.equals(p)) {
        result.add(name);
      }
    }
    return result;
  }

  // A name ending in '#' appends one more value; otherwise the value replaces the attribute.
  public void setValue(String name, String value) {
    boolean append = name.endsWith("#");
    if (append) {
      name = name.substring(0, name.length() - 1);
    }
    Vector<String> list = list(name);
    if (!append) {
      list.clear();
    }
    list.add(value == null ? "" : value);
  }

  // Sets the index-th value (from 1), filling the values before it with "".
  public void setValue(String name, int index, String value) {
    Vector<String> list = list(name.endsWith("#") ? name.substring(0, name.length() - 1) : name);
    while (list.size() < index) {
      list.add("");
    }
    list.set(index - 1, value == null ? "" : value);
  }

  private Vector<String> list(String name) {
    int i = indexOf(name);
    if (i < 0) {
      names.add(name);
      values.add(new Vector<>());
      i = names.size() - 1;
    }
    return values.get(i);
  }

  // The names and their value lists, in parallel, for copying a whole row.
  public Vector getNames() {
    return new Vector<>(names);
  }

  public Vector getValues() {
    Vector<Vector<String>> copy = new Vector<>();
    for (Vector<String> v : values) {
      copy.add(new Vector<>(v));
    }
    return copy;
  }

  public void setNames(Vector names) {
    this.names = new Vector<>(names);
    this.values = new Vector<>();
    for (int i = 0; i < this.names.size(); i++) {
      this.values.add(new Vector<>());
    }
  }

  public void setValues(Vector values) {
    for (int i = 0; i < values.size() && i < names.size(); i++) {
      this.values.set(i, new Vector<>((Vector<String>) values.get(i)));
    }
  }

  public void copyFrom(DataRow other) {
    for (int i = 0; i < other.names.size(); i++) {
      Vector<String> list = list(other.names.get(i));
      list.clear();
      list.addAll(other.values.get(i));
    }
  }
}
