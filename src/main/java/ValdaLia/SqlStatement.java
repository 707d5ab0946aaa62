/*
 * Base of the parsed statements: holds the target table and WHERE condition, and parses
 * expressions by recursive descent. Precedence tightens from OR through AND, NOT, comparisons,
 * additive operators (+, -, ||) and multiplicative ones (*, /, %) down to primaries. Each level
 * calls the next tighter one and loops on its own operators, so binary chains group left to right.
 * Every level looks ahead with peekToken and consumes only the tokens it uses, leaving the
 * stopping token to its caller. createEmpty copies the runtime class through its public
 * no-argument constructor.
 */
package ValdaLia;

import java.util.Arrays;
import java.util.List;

/** A parsed SQL statement: its table, WHERE condition and the expression parser. */
public abstract class SqlStatement {

	private static final List<String> COMPARISONS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");
	/**
	 * One list per precedence level, loosest first; parseTerm's level indexes it, and
	 * ARITHMETIC.size() marks the primary level.
	 */
	private static final List<List<String>> ARITHMETIC = Arrays.asList(Arrays.asList("+", "-", "||"),
			Arrays.asList("*", "/", "%"));
	private static final List<String> RESERVED = Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "ORDER",
			"HAVING", "LIMIT", "AND", "OR", "NOT", "ON", "JOIN", "AS");

	public SqlToken tableToken;
	public String tableName;
	public SqlExpression whereClause;

	public SqlStatement() {
	}

	/** Returns a new empty statement of the same class. */
	protected SqlStatement createEmpty() {
		try {
			// The subclass must have a public no-argument constructor; otherwise the reflective
			// failure is rethrown as IllegalStateException.
			return getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the statement as SQL for the given dialect. */
	public abstract String toSql(SqlBuilder builder);

	/** Returns true for an unquoted word that starts or ends a clause. */
	protected static boolean isReserved(SqlToken token) {
		// Quoted names are never reserved, so [FROM] can still be a column name; the check ignores
		// case through toUpperCase.
		return token.type == TokenType.Identifier && !token.quoted && RESERVED.contains(token.text.toUpperCase());
	}

	/**
	 * Parses an expression from the token after the current one. Afterwards the current token is the
	 * last token of the expression; the first token that cannot continue it is left unconsumed.
	 */
	protected SqlExpression parseExpression(SqlParser parser) throws Exception {
		SqlExpression left = parseAnd(parser);
		while (parser.peekToken().isKeyword("OR")) {
			parser.nextToken();
			left = new BinaryExpression(left, "OR", parseAnd(parser));
		}
		return left;
	}

	private SqlExpression parseAnd(SqlParser parser) throws Exception {
		SqlExpression left = parseNot(parser);
		while (parser.peekToken().isKeyword("AND")) {
			parser.nextToken();
			left = new BinaryExpression(left, "AND", parseNot(parser));
		}
		return left;
	}

	private SqlExpression parseNot(SqlParser parser) throws Exception {
		if (!parser.peekToken().isKeyword("NOT"))
			return parseComparison(parser);
		parser.nextToken();
		// NOT recurses into itself, so NOT NOT x nests two unary nodes.
		return new UnaryExpression("NOT", parseNot(parser));
	}

	private SqlExpression parseComparison(SqlParser parser) throws Exception {
		// Only one comparison is taken per call: in a = b = c, parsing stops after a = b and the
		// second = is left for the caller.
		SqlExpression left = parseTerm(parser, 0);
		SqlToken token = parser.peekToken();
		String op;
		if (token.type == TokenType.Operator && COMPARISONS.contains(token.text))
			op = token.text;
		else if (token.isKeyword("LIKE") || token.isKeyword("IS"))
			op = token.text.toUpperCase();
		else
			return left;
		parser.nextToken();
		// IS NOT is merged into one operator, so x IS NOT NULL gives a single BinaryExpression
		// with op IS NOT.
		if (op.equals("IS") && parser.peekToken().isKeyword("NOT")) {
			parser.nextToken();
			op = "IS NOT";
		}
		return new BinaryExpression(left, op, parseTerm(parser, 0));
	}

	private SqlExpression parseTerm(SqlParser parser, int level) throws Exception {
		if (level == ARITHMETIC.size())
			return parsePrimary(parser);
		SqlExpression left = parseTerm(parser, level + 1);
		// Example: 1 - 2 - 3 at level 0 builds ((1 - 2) - 3), and because level 1 is parsed first,
		// 1 + 2 * 3 groups the multiplication first.
		while (parser.peekToken().type == TokenType.Operator
				&& ARITHMETIC.get(level).contains(parser.peekToken().text))
			left = new BinaryExpression(left, parser.nextToken().text, parseTerm(parser, level + 1));
		return left;
	}

	private SqlExpression parsePrimary(SqlParser parser) throws Exception {
		SqlToken token = parser.nextToken();
		if (token.type == TokenType.Number || token.type == TokenType.Str)
			return new LiteralExpression(token.text, token.type);

		if (token.type == TokenType.Operator && token.equals("(")) {
			SqlExpression inner = parseExpression(parser);
			parser.expect(")");
			return new ParenExpression(inner);
		}
		if (token.type == TokenType.Operator && token.equals("*"))
			return new ColumnExpression(null, "*");
		if (token.type == TokenType.Operator && token.equals("-")) {
			// A minus before a number folds into a negative literal; before anything else it wraps
			// a unary node.
			if (parser.peekToken().type == TokenType.Number)
				return new LiteralExpression("-" + parser.nextToken().text, TokenType.Number);
			return new UnaryExpression("-", parsePrimary(parser));
		}

		// Any other operator token, or an unquoted reserved word, cannot start an operand.
		if (token.type != TokenType.Identifier || isReserved(token))
			throw parser.error(Messages.format("Syntax error near [{0}]", token));
		if (token.isKeyword("NULL") || token.isKeyword("TRUE") || token.isKeyword("FALSE"))
			return new LiteralExpression(token.text.toUpperCase(), TokenType.Identifier);

		// A quoted name is never read as a function call, even when "(" follows it.
		if (!token.quoted && parser.peekToken().equals("(")) {
			FunctionExpression function = new FunctionExpression(token.text);
			parser.nextToken();
			if (parser.peekToken().equals(")"))
				parser.nextToken();
			else
				do {
					function.args.add(parseExpression(parser));
				} while (parser.nextToken().equals(","));
			if (!parser.currentToken().equals(")"))
				throw parser.error(Messages.format("Syntax error near [{0}]", parser.currentToken()));
			return function;
		}

		// A dot qualifies the name, so t.col or t.* becomes a column with a table part.
		if (parser.peekToken().type == TokenType.Operator && parser.peekToken().equals(".")) {
			parser.nextToken();
			SqlToken name = parser.nextToken();
			if (name.type != TokenType.Identifier && !name.equals("*"))
				throw parser.error(Messages.format("Syntax error near [{0}]", name));
			return new ColumnExpression(token.text, name.text);
		}
		return new ColumnExpression(null, token.text);
	}
}
