package ValdaLia;

/**
 * A named configuration request: "Name" reads the setting, "Name=value" writes it.
 */
public class ConfigOption {
  private final String name;
  private final String value;
  private final String raw;

  public ConfigOption(String text) {
    int eq = text.indexOf('=');
    name = (eq < 0 ? text : text.substring(0, eq)).trim();
    raw = eq < 0 ? null : text.substring(eq + 1);
    value = raw == null ? null : raw.trim();
  }

  public boolean is(String other) {
    return name.equalsIgnoreCase(other);
  }

  public boolean isQuery() {
    return value == null;
  }

  public boolean getBooleanValue() {
    return "true".equalsIgnoreCase(value);
  }

  public String stringValue() {
    return value == null ? "" : value;
  }

  /** The value as written after "=", not trimmed. */
  public String rawValue() {
    return raw == null ? "" : raw;
  }
}
