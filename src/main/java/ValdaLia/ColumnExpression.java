package ValdaLia;

/** A column reference: text is the name ("*" for all columns), table the qualifier or null. */
public class ColumnExpression extends SqlExpression {

	public String table;

	public ColumnExpression(String table, String name) {
		this.table = table;
		this.text = name;
	}

	@Override
	public void appendTo(StringBuilder sb, SqlBuilder builder) {
		if (table != null)
			sb.append(builder.quote(table)).append(".");
		sb.append(text.equals("*") ? text : builder.quote(text));
	}
}
