package ValdaLia;

import java.util.Vector;

/**
 * One element or member of a cached response: its name, namespace and prefix, its text, its
 * attributes as parallel name and value lists, its 1-based position among its siblings and its
 * number of children.
 */
public class ResultRow {
    private final Object parent;
    private final String namespace;
    private final String name;
    private final String prefix;
    private String value;
    private final Vector attributeNames;
    private final Vector attributeValues;
    private final int index;
    private final int childCount;

    public ResultRow(Object parent, String namespace, String name, String prefix, String value, Vector attributeNames, Vector attributeValues, int index, int childCount) {
        this.parent = parent;
        this.namespace = namespace;
        this.name = name;
        this.prefix = prefix;
        this.value = value;
        this.attributeNames = attributeNames;
        this.attributeValues = attributeValues;
        this.index = index;
        this.childCount = childCount;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
