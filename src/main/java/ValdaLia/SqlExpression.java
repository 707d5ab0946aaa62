package ValdaLia;

/** A node of a parsed SQL expression. */
public abstract class SqlExpression {

	/** The text of a leaf: a column name or a literal without its quotes. */
	public String text;

	/** Writes the expression as SQL. */
	public abstract void appendTo(StringBuilder sb, SqlBuilder builder);
}
