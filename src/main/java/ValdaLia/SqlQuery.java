package ValdaLia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A parsed query: select list, sources, joins and the clauses after WHERE. */
public abstract class SqlQuery extends SqlStatement {

	/** The select list, and for each item its alias or "". */
	public List<SqlExpression> selectList = new ArrayList<SqlExpression>();
	public List<String> selectAliases = new ArrayList<String>();

	/** True for SELECT _LAST_. */
	public boolean last;
	/** TOP or LIMIT count, -1 when none. */
	public int rowLimit = -1;
	/** LIMIT offset, -1 when none. */
	public int rowOffset = -1;

	/** The first FROM source, unquoted; null when there is no FROM. */
	public String fromTable;
	public SqlToken fromToken;
	/** Each source name and its alias ("" when none). */
	public Map<String, String> aliases = new LinkedHashMap<String, String>();
	public Map<String, SqlToken> sources = new LinkedHashMap<String, SqlToken>();
	public List<JoinItem> joins = new ArrayList<JoinItem>();

	public List<SqlToken> groupBy = new ArrayList<SqlToken>();
	public SqlExpression having;
	public List<OrderItem> orderBy = new ArrayList<OrderItem>();

	private boolean nested;

	/**
	 * Parses the select list from the token after the current one. Afterwards the current token is
	 * the stop keyword, or the end.
	 */
	public void parseSelectList(SqlParser parser, String stopKeyword) throws Exception {
		do {
			selectList.add(parseExpression(parser));
			SqlToken token = parser.peekToken();
			String alias = "";
			if (token.isKeyword("AS")) {
				parser.nextToken();
				alias = parser.nextIdentifier().text;
			} else if ((token.type == TokenType.Identifier && !isReserved(token)) || token.type == TokenType.Str) {
				parser.nextToken();
				alias = token.text;
			}
			selectAliases.add(alias);

			token = parser.nextToken();
			if (token.isEnd() || token.isKeyword(stopKeyword))
				return;
			if (!token.equals(","))
				throw parser.error(Messages.format("Syntax error near [{0}]", token));
		} while (true);
	}

	/**
	 * Parses an optional WHERE clause and then moves one token on, so that the current token is the
	 * first token after the clause (or after the FROM list when there is no WHERE).
	 */
	public void parseWhere(SqlParser parser, boolean required, boolean nested) throws Exception {
		if (parser.peekToken().isKeyword("WHERE")) {
			parser.nextToken();
			whereClause = parseExpression(parser);
		} else if (required) {
			throw parser.error(Messages.format("Expected WHERE. Found: {0}", parser.peekToken()));
		}
		this.nested = nested;
		parser.nextToken();
	}

	/** Checks that the current token ends the statement, or the subquery when nested. */
	public void parseEnd(SqlParser parser) throws Exception {
		SqlToken token = parser.currentToken();
		if (!token.isEnd() && !(nested && token.equals(")")))
			throw parser.error(Messages.format("Syntax error near [{0}]", token));
	}

	/** Writes the select list. */
	public void appendSelectList(StringBuilder sql, SqlBuilder builder) {
		for (int i = 0; i < selectList.size(); i++) {
			if (i > 0)
				sql.append(", ");
			selectList.get(i).appendTo(sql, builder);
			if (selectAliases.get(i).length() > 0)
				sql.append(" AS ").append(builder.quote(selectAliases.get(i)));
		}
	}

	public void appendWhere(StringBuilder sql, SqlBuilder builder) {
		whereClause.appendTo(sql, builder);
	}
}
