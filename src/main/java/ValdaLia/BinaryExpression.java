package ValdaLia;

/**
 * Two operands and an operator: a comparison (=, <>, !=, <, >, <=, >=, LIKE, IS, IS NOT), AND, OR,
 * or arithmetic (+, -, *, /, %, ||).
 */
public class BinaryExpression extends SqlExpression {

	public SqlExpression left;
	public String operator;
	public SqlExpression right;

	public BinaryExpression(SqlExpression left, String operator, SqlExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	@Override
	public void appendTo(StringBuilder sb, SqlBuilder builder) {
		left.appendTo(sb, builder);
		sb.append(" ").append(operator).append(" ");
		right.appendTo(sb, builder);
	}
}
