/*
 * Wraps one expression and writes its SQL inside parentheses. The inner expression writes its own
 * text between them.
 */
package ValdaLia;

/** An expression in parentheses. */
public class ParenExpression extends SqlExpression {

	public SqlExpression inner;

	public ParenExpression(SqlExpression inner) {
		this.inner = inner;
	}

	@Override
	public void appendTo(StringBuilder sb, SqlBuilder builder) {
		sb.append("(");
		inner.appendTo(sb, builder);
		sb.append(")");
	}
}
