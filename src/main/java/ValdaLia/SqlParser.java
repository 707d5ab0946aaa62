package ValdaLia;

import java.util.ArrayList;
import java.util.List;

import belvomex.odata.RSBException;

/**
 * Splits a SQL statement into tokens and walks them. currentToken() is the last token consumed,
 * peekToken() the next one; past the last token an end token comes back again and again.
 */
public class SqlParser {

	/** Nesting depth of parenthesized FROM groups. */
	public int depth;

	private final List<SqlToken> tokens = new ArrayList<SqlToken>();
	private final SqlToken end = new SqlToken("", TokenType.End, false);
	private int pos;

	public SqlParser(String sql) throws Exception {
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			if (c <= ' ') {
				i++;
			} else if (sql.startsWith("--", i)) {
				int e = sql.indexOf('\n', i);
				i = e < 0 ? n : e + 1;
			} else if (sql.startsWith("/*", i)) {
				int e = sql.indexOf("*/", i + 2);
				i = e < 0 ? n : e + 2;
			} else if (c == '\'' || c == '"' || c == '[' || c == '`') {
				char close = c == '[' ? ']' : c;
				StringBuilder sb = new StringBuilder();
				for (i++;; i++) {
					if (i >= n)
						throw error(Messages.format("Missing closing quote near [{0}]", sql.substring(start)));
					if (sql.charAt(i) == close) {
						if (i + 1 < n && sql.charAt(i + 1) == close)
							i++;
						else
							break;
					}
					sb.append(sql.charAt(i));
				}
				i++;
				tokens.add(new SqlToken(sb.toString(), c == '\'' ? TokenType.Str : TokenType.Identifier, c != '\''));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
				while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
					i++;
				int e = i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E') ? i + 1 : n;
				if (e < n && (sql.charAt(e) == '+' || sql.charAt(e) == '-'))
					e++;
				if (e < n && Character.isDigit(sql.charAt(e))) {
					i = e;
					while (i < n && Character.isDigit(sql.charAt(i)))
						i++;
				}
				tokens.add(new SqlToken(sql.substring(start, i), TokenType.Number, false));
			} else if (isNameChar(c) && !Character.isDigit(c) && c != '$') {
				while (i < n && isNameChar(sql.charAt(i)))
					i++;
				tokens.add(new SqlToken(sql.substring(start, i), TokenType.Identifier, false));
			} else {
				String two = sql.substring(i, Math.min(n, i + 2));
				i += two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("||") ? 2 : 1;
				tokens.add(new SqlToken(sql.substring(start, i), TokenType.Operator, false));
			}
		}
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@' || c == '$';
	}

	private SqlToken token(int i) {
		return i < tokens.size() ? tokens.get(i) : end;
	}

	public SqlToken currentToken() {
		return pos == 0 ? SqlToken.EMPTY : token(pos - 1);
	}

	public SqlToken peekToken() {
		return token(pos);
	}

	public SqlToken nextToken() {
		SqlToken t = token(pos);
		if (pos <= tokens.size())
			pos++;
		return t;
	}

	/** Consumes the next token and fails unless it is the given word. */
	public SqlToken expect(String word) throws Exception {
		SqlToken t = nextToken();
		if (!t.equals(word))
			throw error(Messages.format("Expected {0}. Found: {1}", word, t));
		return t;
	}

	/** Consumes the next token and fails unless it is a name (a reserved word only when quoted). */
	public SqlToken nextIdentifier() throws Exception {
		SqlToken t = nextToken();
		if (t.type != TokenType.Identifier || SqlStatement.isReserved(t))
			throw error(Messages.format("Expected a name. Found: {0}", t));
		return t;
	}

	/** Returns (does not throw) the exception for a parse error. */
	public RSBException error(String message) {
		return new RSBException("QueryException", message);
	}
}
