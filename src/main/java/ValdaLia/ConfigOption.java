package ValdaLia;

/**
 * A named configuration request: "Name" reads the setting, "Name=value" writes it.
 */
public class ConfigOption {
  private final String name;
  private final String value;

  public ConfigOption(String text) {
    int eq = text.indexOf('=');
    name = (eq < 0 ? text : text.substring(0, eq)).trim();
    value = eq < 0 ? null : text.substring(eq + 1).trim();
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
}
