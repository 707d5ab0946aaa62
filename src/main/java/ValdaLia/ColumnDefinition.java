package ValdaLia;

/** A column of CREATE TABLE. */
public class ColumnDefinition {

	public String name;
	public String type;
	public String size = "";
	public boolean nullable = true;
	public boolean primaryKey;
	public boolean autoIncrement;
	public String defaultValue = "";
}
