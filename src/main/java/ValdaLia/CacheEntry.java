package ValdaLia;

/**
 * One member of a JSON object or array: its name ("" in an array) and its value.
 */
public class CacheEntry {
    private final String name;
    private final String value;

    public CacheEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
