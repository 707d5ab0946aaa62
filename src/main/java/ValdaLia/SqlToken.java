package ValdaLia;

/** One token of a SQL statement; text holds names and strings without their quotes. */
public class SqlToken {

	public static final SqlToken EMPTY = new SqlToken("", TokenType.End, false);
	public static final String TERMINATOR = ";";
	// The tokenizer skips control characters, so no token has this text.
	public static final String DATABASE_SEPARATOR = "\0";

	public String text;
	public TokenType type;
	/** True for a name written in [..], ".." or `..`. */
	public boolean quoted;

	public SqlToken(String text, TokenType type, boolean quoted) {
		this.text = text;
		this.type = type;
		this.quoted = quoted;
	}

	/** Returns true at the end of the input and at the statement terminator. */
	public boolean isEnd() {
		return type == TokenType.End || (type == TokenType.Operator && text.equals(TERMINATOR));
	}

	public boolean isKeyword(String keyword) {
		return !quoted && type == TokenType.Identifier && text.equalsIgnoreCase(keyword);
	}

	/** Compares the text without regard to case or quoting. */
	public boolean equals(String s) {
		return text.equalsIgnoreCase(s);
	}

	@Override
	public String toString() {
		return text;
	}
}
