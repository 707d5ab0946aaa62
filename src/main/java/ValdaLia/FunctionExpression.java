package ValdaLia;

import java.util.ArrayList;
import java.util.List;

/** A function call such as COUNT(*); text is the function name. */
public class FunctionExpression extends SqlExpression {

	public List<SqlExpression> args = new ArrayList<SqlExpression>();

	public FunctionExpression(String name) {
		this.text = name;
	}

	@Override
	public void appendTo(StringBuilder sb, SqlBuilder builder) {
		sb.append(text).append("(");
		for (int i = 0; i < args.size(); i++) {
			if (i > 0)
				sb.append(", ");
			args.get(i).appendTo(sb, builder);
		}
		sb.append(")");
	}
}
