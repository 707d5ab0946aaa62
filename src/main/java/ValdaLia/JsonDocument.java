package ValdaLia;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import belvomex.odata.RSBException;

/**
 * A JSON document read by its own tokenizer. parse passes the events to the handler: each value
 * is wrapped in onStartMember(key) and onEndMember(key), the root with the key "json", an array
 * element with "", and a scalar arrives as its raw token. With the DOM kept (load, or
 * setBuildDom(true)) setXPath selects a value by a path of member names under "/json", such as
 * "/json/error/message", and getXText returns its raw JSON text.
 */
public class JsonDocument {
  private JsonEventHandler handler;
  private boolean buildDom = true;
  private String text;
  private int pos;
  private Value root;
  private Value current;

  private static class Value {
    String key;
    int start;
    int end;
    Vector children = new Vector();
  }

  public void setHandler(JsonEventHandler handler) {
    this.handler = handler;
  }

  public void setBuildDom(boolean buildDom) {
    this.buildDom = buildDom;
  }

  public void load(String json) throws RSBException {
    buildDom = true;
    parse(json);
  }

  public void parse(String json) throws RSBException {
    text = json;
    pos = 0;
    current = null;
    root = value("json");
    skipSpace();
    if (pos < text.length())
      throw error();
  }

  private Value value(String key) throws RSBException {
    if (handler != null)
      handler.onStartMember(key);
    skipSpace();
    Value v = new Value();
    v.key = key;
    v.start = pos;
    char c = peek();
    if (c == '{' || c == '[') {
      pos++;
      skipSpace();
      char close = c == '{' ? '}' : ']';
      if (peek() == close) {
        pos++;
      } else {
        do {
          String name = "";
          if (c == '{') {
            skipSpace();
            name = FormatterContext.unescapeJson(string());
            name = name.substring(1, name.length() - 1);
            skipSpace();
            expect(':');
          }
          Value member = value(name);
          if (buildDom)
            v.children.add(member);
          skipSpace();
        } while (accept(','));
        expect(close);
      }
    } else {
      String token;
      if (c == '"') {
        token = string();
      } else {
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
          pos++;
        token = text.substring(start, pos);
        if (!token.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null"))
          throw error(start);
      }
      if (handler != null)
        handler.onBinaryValue(token.getBytes(StandardCharsets.UTF_8));
    }
    v.end = pos;
    if (handler != null)
      handler.onEndMember(key);
    return v;
  }

  /** A string token, quotes and escapes kept. */
  private String string() throws RSBException {
    int start = pos;
    expect('"');
    while (pos < text.length() && text.charAt(pos) != '"')
      pos += text.charAt(pos) == '\\' ? 2 : 1;
    expect('"');
    return text.substring(start, pos);
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
      pos++;
  }

  private char peek() throws RSBException {
    if (pos >= text.length())
      throw error();
    return text.charAt(pos);
  }

  private boolean accept(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) throws RSBException {
    if (!accept(c))
      throw error();
  }

  private RSBException error() {
    return error(pos);
  }

  private RSBException error(int at) {
    return new RSBException("json", at < text.length()
        ? "Unexpected character '" + text.charAt(at) + "' at position " + at + " of the JSON text."
        : "The JSON text ended unexpectedly.");
  }

  public boolean hasXPath(String path) {
    return find(path) != null;
  }

  public void setXPath(String path) throws RSBException {
    Value v = find(path);
    if (v == null)
      throw new RSBException("json", "The path " + path + " was not found.");
    current = v;
  }

  /** The raw JSON text of the selected value: a string keeps its quotes and escapes. */
  public String getXText() {
    return current == null ? "" : text.substring(current.start, current.end);
  }

  private Value find(String path) {
    String[] steps = FormatterContext.split(path.substring(1), "/");
    if (root == null || !root.key.equals(steps[0]))
      return null;
    Value v = root;
    for (int i = 1; i < steps.length && v != null; i++) {
      Value next = null;
      for (int j = 0; j < v.children.size() && next == null; j++)
        if (((Value) v.children.get(j)).key.equals(steps[i]))
          next = (Value) v.children.get(j);
      v = next;
    }
    return v;
  }

  /** The number of members of the selected object or array. */
  public int getXChildCount() {
    return current == null ? 0 : current.children.size();
  }

  /** Selects the selected value's member at this 0-based position. */
  public void setXChild(int index) {
    current = (Value) current.children.get(index);
  }

  /** The member name of the selected value: "json" for the root, "" in an array. */
  public String getXName() {
    return current == null ? "" : current.key;
  }
}
