/*
 * Writes NOT followed by a space, but puts any other operator directly before the operand, so a
 * minus prints as -x.
 */
package ValdaLia;

/** NOT or a minus sign before an operand. */
public class UnaryExpression extends SqlExpression {

	public String operator;
	public SqlExpression operand;

	public UnaryExpression(String operator, SqlExpression operand) {
		this.operator = operator;
		this.operand = operand;
	}

	@Override
	public void appendTo(StringBuilder sb, SqlBuilder builder) {
		sb.append(operator.equals("NOT") ? "NOT " : operator);
		operand.appendTo(sb, builder);
	}
}
