package ValdaLia;

/** A literal: type Str for a string, Number, or Identifier for NULL, TRUE and FALSE. */
public class LiteralExpression extends SqlExpression {

	public TokenType type;

	public LiteralExpression(String text, TokenType type) {
		this.text = text;
		this.type = type;
	}

	@Override
	public void appendTo(StringBuilder sb, SqlBuilder builder) {
		if (type == TokenType.Str)
			sb.append("'").append(text.replace("'", "''")).append("'");
		else
			sb.append(text);
	}
}
