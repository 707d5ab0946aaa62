package ValdaLia;

import java.util.Stack;

//------------------------------------------------------------------
// SECTION: SELECT

/**
 * SelectQuery is a parsed SQL SELECT statement.
 */
public class SelectQuery extends SqlQuery {

	/** True when the query was written with SELECT DISTINCT. */
	public boolean distinct = false;

	/** The inner SELECT for a derived table (subquery) source, if any. */
	public SelectQuery subquery;

	/** Creates an empty SELECT query. */
	public SelectQuery() {
	}

	/**
	 * Creates and parses a SELECT statement.
	 * 
	 * @param parser the SQL parser
	 * @throws Exception if the SELECT statement is invalid
	 */
	public SelectQuery(SqlParser parser) throws Exception {
		parse(parser, false);
	}

	/**
	 * Creates and parses a SELECT statement.
	 *
	 * @param parser the SQL parser
	 * @param subquery whether this is a subquery
	 * @throws Exception if the SELECT statement is invalid
	 */
	public SelectQuery(SqlParser parser, boolean subquery) throws Exception {
		parse(parser, subquery);
	}

	/**
	 * Parses a SQL SELECT from the given parser, which represents the first token
	 * after SELECT to the end of the SELECT statement.
	 * 
	 * @param parser the SQL parser
	 * @param subquery whether this is a subquery
	 * @throws Exception if the SELECT statement is invalid
	 */
	protected void parse(SqlParser parser, boolean subquery) throws Exception {
		parseModifiers(parser);
		this.parseSelectList(parser, "FROM");

		// Done?
		if (parser.currentToken().isEnd())
			return;

		this.parseFrom(parser);
		parseWhere(parser, false, subquery);

		// Only one "ORDER BY" and one "GROUP BY" both in either order can exist here.
		boolean orderParsed = false;
		boolean groupParsed = false;
		boolean finished;
		// Each of ORDER BY and GROUP BY is taken at most once, in either order. A repeat of one
		// already parsed ends the loop and is left for HAVING, LIMIT and parseEnd.
		do {
			finished = true;
			if (parser.currentToken().equals("ORDER") && !orderParsed) {
				this.parseOrderBy(parser);
				finished = false;
				orderParsed = true;
			}
			if (parser.currentToken().equals("GROUP") && !groupParsed) {
				this.parseGroupBy(parser);
				finished = false;
				groupParsed = true;
			}
		} while (!finished);

		if (parser.currentToken().equals("HAVING"))
			parseHaving(parser);
		if (parser.currentToken().equals("LIMIT")) {
			this.parseLimit(parser);
			parser.nextToken();
		}
		parseEnd(parser);
	}

	/** Returns a new SELECT query. */
	@Override
	protected SqlQuery createEmpty() {
		return new SelectQuery();
	}

	/**
	 * Returns the string representation of the SELECT query.
	 * 
	 * @param builder the current SqlBuilder
	 * @return the SQL SELECT statement
	 */
	@Override
	public String toSql(SqlBuilder builder) {

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		if (last)
			sql.append("_LAST_ ");
		if (distinct)
			sql.append("DISTINCT ");

		// A rowLimit of -1 means no limit. TOP goes before the select list when the builder
		// supports it; otherwise LIMIT goes after ORDER BY.
		boolean limitAfterOrderBy = (rowLimit >= 0);
		if (limitAfterOrderBy && builder.supportsTop()) {
			sql.append(" TOP ").append(rowLimit).append(" ");
			limitAfterOrderBy = false;
		}

		// Select list
		this.appendSelectList(sql, builder);

		// With no FROM table only the select list is written, so joins, WHERE, GROUP BY, ORDER BY
		// and LIMIT are not emitted.
		if (fromTable == null || fromTable.length() == 0)
			return sql.toString();

		// From
		sql.append(" FROM ").append(builder.quote(fromTable));
		if (aliases.get(fromTable) != null && !aliases.get(fromTable).equals(""))
			sql.append(" AS " + builder.quote(aliases.get(fromTable)));

		// Joins
		if (joins != null)
			for (int i = 0; i < joins.size(); i++) {

				// NATURAL items come from comma-separated FROM lists and are written back as
				// commas.
				if (joins.get(i).joinType.equals("NATURAL"))
					sql.append(", ");
				else
					sql.append(" " + joins.get(i).joinType + " JOIN ");

				sql.append(builder.quote(joins.get(i).tableName));
				if (aliases.get(joins.get(i).tableName) != null && !aliases.get(joins.get(i).tableName).equals(""))
					sql.append(" AS " + builder.quote(aliases.get(joins.get(i).tableName)));

				if (joins.get(i).condition != null) {
					sql.append(" ON ");
					joins.get(i).condition.appendTo(sql, builder);
				}
			}

		// Where
		if (whereClause != null) {
			sql.append(" WHERE ");
			appendWhere(sql, builder);
		}

		// Group by
		if (groupBy.size() > 0) {
			sql.append(" GROUP BY ");

			for (int i = 0; i < groupBy.size(); i++) {
				if (i > 0)
					sql.append(", ");

				sql.append(builder.quote(groupBy.get(i).text));
			}
		}
		if (having != null) {
			sql.append(" HAVING ");
			having.appendTo(sql, builder);
		}

		// Order by
		if (this.orderBy.size() > 0) {
			sql.append(" ORDER BY ");

			for (int i = 0; i < this.orderBy.size(); i++) {
				if (i > 0)
					sql.append(", ");

				sql.append(builder.quote(this.orderBy.get(i).column.text)).append(" ")
						.append(sortDirection(this.orderBy.get(i).order));
			}
		}

		if (limitAfterOrderBy && builder.supportsLimit()) {
			sql.append(" LIMIT ");

			// Offset before the count
			if (rowOffset != -1 && builder.supportsLimitOffset())
				sql.append(rowOffset + ",");
			sql.append(rowLimit);
		}

		return sql.toString();
	}

	/** Returns the SQL sorting direction for the given sort order. */
	private String sortDirection(SortOrder order) {
		if (order.equals(SortOrder.Desc))
			return "DESC";
		else
			return "ASC";
	}

	//------------------------------------------------------------------
	// SECTION: Parse modifiers

	/**
	 * Parses optional SELECT-specific modifiers.
	 * 
	 * @param parser the SQL parser
	 * @throws Exception if a modifier is invalid
	 */
	public void parseModifiers(SqlParser parser) throws Exception {
		// At most one modifier is consumed, so only the first of _LAST_, TOP or DISTINCT is
		// recognised here.
		SqlToken currentToken = parser.peekToken();
		if (currentToken.isKeyword("_LAST_")) {
			parser.nextToken();
			last = true;
		} else if (currentToken.isKeyword("TOP")) {
			parser.nextToken();
			this.parseTop(parser);
		} else if (currentToken.isKeyword("DISTINCT")) {
			parser.nextToken();
			distinct = true;
		}
	}

	//------------------------------------------------------------------
	// SECTION: Joins
	/**
	 * Parses a series of join followed by a source.
	 * 
	 * @param parser the SQL parser
	 * @param stack stack of tokens to resolve aliases
	 * @param nl flag to set when the next table is joined with NATURAL
	 * @throws Exception if any join or subsequent source is invalid
	 */

	public void parseJoins(SqlParser parser, Stack<SqlToken> stack, boolean[] nl) throws Exception {

		// Possible join candidates
		do {

			String joinType = "";
			boolean hasJoin = false;

			// Optional LEFT, RIGHT, FULL for INNER and OUTER
			SqlToken next = parser.peekToken();
			if (next.equals("FULL") || next.equals("LEFT") || next.equals("RIGHT")) {
				hasJoin = true;
				joinType += next.text.toUpperCase();
				parser.nextToken();
				next = parser.peekToken();
			}

			// INNER or OUTER
			if (next.equals("INNER") || next.equals("OUTER")) {
				if (hasJoin) // Add a space
					joinType += " ";
				hasJoin = true;
				joinType += next.text.toUpperCase();
				parser.nextToken();
				next = parser.peekToken();
			}

			// Mandatory JOIN, if we had any of the above, otherwise 'JOIN' is optional
			if (hasJoin) {
				parser.expect("JOIN");
			} else {

				// JOIN is optional, we might have a list here
				if (next.equals("JOIN")) {
					joinType = "INNER";
					parser.nextToken();
				} else {
					return; // Done parsing joins
				}
			}

			// Now read other source
			this.parseSource(parser, stack, nl);

			// The source of the join was pushed to the stack
			JoinItem join = new JoinItem();
			join.joinType = joinType;
			// parseSource pushes the source's name token. If nothing was pushed, as for a
			// subquery, the table name is empty.
			join.tableToken = stack.size() > 0 ? stack.pop() : SqlToken.EMPTY;
			join.tableName = join.tableToken.equals(SqlToken.EMPTY) ? "" : join.tableToken.text;

			// Mandatory ON
			parser.expect("ON");
			join.condition = (parseExpression(parser));

			// Add the join
			joins.add(join);

		} while (true);
	}

	// --------------------------------
	// SECTION: PARSE FROM
	// --------------------------------
	/**
	 * Parses the rest of the FROM, which represents the first token after FROM.
	 * 
	 * @param parser the SQL parser
	 * @throws Exception if the FROM clause is invalid
	 */
	public void parseFrom(SqlParser parser) throws Exception {

		SqlToken currentToken = parser.currentToken();
		if (!currentToken.equals("FROM"))
			throw parser.error(Messages.format("Expected FROM. Found: {0}", parser.currentToken()));

		Stack<SqlToken> stack = new Stack<SqlToken>();

		// A one-element array lets nested parseSource, parseAliasedItem and parseJoins calls share
		// the flag. A comma sets it, and the next item becomes a NATURAL join.
		boolean[] nl = new boolean[1];
		parseSource(parser, stack, nl);

		// From list
		if (stack.size() > 0) {
			// Joined and comma-listed sources pop their own tokens, so the token left on the stack
			// is the first FROM item.
			this.fromToken = stack.pop();
			fromTable = this.fromToken.text;
		}

		if (aliases.size() <= 0)
			throw parser.error(Messages.format("Syntax error near [{0}]", parser.currentToken()));
	}

	/*
	 * Parsing a source works as follows:
	 * 
	 * 1. Parse first item 2. Read if we have more than one item separated by comma
	 * 3. Try to read JOIN items
	 * 
	 * After the next item is read, the token stack contains its definite source.
	 */
	/**
	 * Parses a source where a FROM or JOIN keyword was expected.
	 * 
	 * @param parser the SQL parser
	 * @param stack stack of tokens to resolve aliases
	 * @param nl flag to set when the next table is joined with NATURAL
	 * @throws Exception if the source is invalid
	 */
	public void parseSource(SqlParser parser, Stack<SqlToken> stack, boolean[] nl) throws Exception {

		// Optional database
		SqlToken firstItem = parser.peekToken();
		// The database prefix is the separator, a name, then the table token. The name is stepped
		// over.
		if (firstItem.equals(SqlToken.DATABASE_SEPARATOR)) {
			parser.nextToken(); // Move past the separator
			parser.nextToken();
			firstItem = parser.peekToken();
		}

		// Subquery or join?
		if (firstItem.equals("(")) {
			parser.nextToken();
			// After "(", either a subquery or a parenthesized group of sources follows. The alias
			// loop below then still runs.
			if (parser.peekToken().equals("SELECT")) {
				parser.nextToken(); // Read past SELECT
				this.subquery = new SelectQuery(parser, true);
			} else {
				// Parenthesized FROM
				this.parseParenthesized(parser, stack, nl);
			}
		}

		do {
			if (!this.parseAliasedItem(parser, stack, nl))
				return;

			// The item just pushed followed a comma, so it is popped into a NATURAL join. Only the
			// first source stays on the stack.
			if (nl[0]) {
				JoinItem ji = new JoinItem();
				ji.joinType = "NATURAL";
				ji.tableToken = stack.size() > 0 ? stack.pop() : SqlToken.EMPTY;
				ji.tableName = ji.tableToken.equals(SqlToken.EMPTY) ? "" : ji.tableToken.text;
				joins.add(ji);
			}
			// The flag is cleared so that the next item is not NATURAL unless another comma comes
			// before it.
			nl[0] = false;
		} while (true);
	}

	/**
	 * Parses a parenthesized FROM expression, which can include nested joins.
	 * 
	 * @param parser the SQL parser
	 * @param stack stack of tokens to resolve aliases
	 * @param nl flag to set when the next table is joined with NATURAL
	 * @throws Exception if the parenthesized expression is invalid
	 */
	private void parseParenthesized(SqlParser parser, Stack<SqlToken> stack, boolean[] nl) throws Exception {

		// The depth stays raised only while inside the group; an error thrown inside skips the
		// decrement.
		parser.depth++;
		do {

			// parseSource stops at ")" because isClauseEnd treats it as a clause end.
			this.parseSource(parser, stack, nl);
			SqlToken token = parser.peekToken();

			// Input that ends before ")" is an error rather than an endless loop.
			if (token.isEnd())
				throw parser.error(Messages.format("Missing closing parenthesis."));

			if (token.equals(")"))
				break;

			// parseSource stops at any other clause end, such as WHERE, ON or LIMIT, without
			// consuming it, so that token is an error rather than an endless loop.
			throw parser.error(Messages.format("Syntax error near [{0}]", token));
		} while (true);

		parser.nextToken(); // Read past ')'
		parser.depth--;
	}

	/**
	 * Parses a source followed by an optional alias.
	 * 
	 * @param parser the SQL parser
	 * @param stack stack of tokens to resolve aliases
	 * @param nl flag to set when the next table is joined with NATURAL
	 * @return true if we should continue reading other items
	 * @throws Exception if the item is invalid
	 */
	public boolean parseAliasedItem(SqlParser parser, Stack<SqlToken> stack, boolean[] nl) throws Exception {

		SqlToken currentToken = parser.peekToken();

		// Subquery, join or table name
		if (isJoinKeyword(currentToken)) {

			// Joins are read before the comma check, so "a JOIN b ON x = y, c" continues with c.
			this.parseJoins(parser, stack, nl);
			currentToken = parser.peekToken();
		}

		// Comma?
		if (currentToken.equals(",")) {

			parser.nextToken();
			currentToken = parser.peekToken();
			nl[0] = true;

			// A comma must be followed by another source, so "FROM a, WHERE" fails.
			if (currentToken.isEnd() || isClauseEnd(currentToken))
				throw parser.error(Messages.format("Syntax error near [{0}]", currentToken));
		}

		if (isClauseEnd(currentToken))
			return false;

		if (currentToken.equals(SqlToken.TERMINATOR)) {
			parser.nextToken();
			return false;
		}

		// The source name is taken without checking its token type.
		SqlToken nameToken = currentToken;
		String alias = "";

		parser.nextToken(); // Move past current table
		currentToken = parser.peekToken();

		// 'AS' is optional
		if (currentToken.equals("AS")) {
			parser.nextToken();
			currentToken = parser.peekToken();
		}

		// No alias is taken when a comma, clause end or join keyword follows the name.
		if (currentToken.equals(",") || isClauseEnd(currentToken) || isJoinKeyword(currentToken)) {
			// We have no alias here
		} else if (isNameToken(currentToken)) {
			alias = currentToken.text;
			parser.nextToken();
		} else {
			throw parser.error(Messages.format("Syntax error near [{0}]", currentToken));
		}

		// If AS was consumed and no alias followed, the current token is still AS. This rejects
		// "FROM t AS WHERE".
		if (parser.currentToken().equals("AS")) {
			throw parser.error(Messages.format("Syntax error near [{0}]", parser.currentToken()));
		}
		currentToken = parser.peekToken();

		// After the name and optional alias, only a comma, clause end or join keyword may follow,
		// so "FROM t x y" fails.
		if (!currentToken.equals(",") && !isClauseEnd(currentToken) && !isJoinKeyword(currentToken)) {
			throw parser.error(Messages.format("Syntax error near [{0}]", currentToken));
		}

		// Add source
		aliases.put(nameToken.text, alias);
		sources.put(nameToken.text, nameToken);
		stack.push(nameToken);

		return true;
	}

	/** Returns true if the token starts a JOIN clause. */
	private boolean isJoinKeyword(SqlToken token) {
		return token.isKeyword("JOIN") || token.isKeyword("INNER") || token.isKeyword("OUTER")
				|| token.isKeyword("LEFT") || token.isKeyword("RIGHT") || token.isKeyword("FULL");
	}

	/** Returns true if the token ends a FROM source list. */
	private boolean isClauseEnd(SqlToken token) {
		// Comments end the list like keywords. ON ends a join's source, and ")" ends a
		// parenthesized group.
		return token.isEnd() || token.isKeyword("WHERE") || token.isKeyword("LIMIT") || token.type == TokenType.Comment
				|| token.isKeyword("GROUP") || token.isKeyword("ORDER") || token.isKeyword("HAVING")
				|| token.equals("ON") || token.equals(")");
	}

	/** Returns true if the token can be used as an alias. */
	private boolean isNameToken(SqlToken token) {
		return token.type == TokenType.Identifier || token.type == TokenType.Str;
	}

	//------------------------------------------------------------------
	// SECTION: Order by

	/**
	 * Parses the order by.
	 * 
	 * @param parser the SQL parser
	 * @throws Exception if the ORDER BY clause is invalid
	 */
	public void parseOrderBy(SqlParser parser) throws Exception {
		SqlToken token = parser.currentToken();
		if (token.isEnd())
			return;

		if (!token.equals("ORDER"))
			throw parser.error(Messages.format("Expected ORDER. Found: {0}", token));

		parser.expect("BY");
		// This moves to the first column, which parseOrderItem reads as the current token.
		parser.nextIdentifier();

		do {
			this.orderBy.add(parseOrderItem(parser));

			// Comma or end
			token = parser.currentToken();
			if (token.isEnd())
				break;

			String terminator = token.text;
			if (terminator.equalsIgnoreCase(",")) {
				parser.nextToken(); // Move past comma
				continue;
			}

			// Besides the end of input and a comma, only an unquoted GROUP or LIMIT, or a comment,
			// may follow an item. A quoted GROUP or LIMIT counts as a name and is rejected, and
			// HAVING directly after ORDER BY also fails.
			if ((!terminator.equalsIgnoreCase("GROUP") || token.quoted)
					&& (!terminator.equalsIgnoreCase("LIMIT") || token.quoted)
					&& token.type != TokenType.Comment) {
				throw parser.error(Messages.format("Expected a column name or ','. Found '{0}' instead.", (token)));
			}
			break;
		} while (true);
	}

	// Parse order item
	/**
	 * Parses a single ORDER BY item.
	 * 
	 * @param parser the SQL parser
	 * @return the parsed order item
	 * @throws Exception if the order item is invalid
	 */
	private OrderItem parseOrderItem(SqlParser parser) throws Exception {
		// Note: We allow asc|desc after every column.
		SqlToken token = parser.currentToken();
		SortOrder order = SortOrder.Asc;
		// The direction is optional and defaults to ASC. Afterwards the current token is the one
		// following the item.
		SqlToken next = parser.nextToken();
		if (next.equals("ASC")) {
			order = SortOrder.Asc;
			parser.nextToken();
		} else if (next.equals("DESC")) {
			order = SortOrder.Desc;
			parser.nextToken();
		}

		return new OrderItem(token, order);
	}

	//------------------------------------------------------------------
	// SECTION: Limit

	/** Parses the TOP counter. */
	private void parseTop(SqlParser parser) throws Exception {
		this.parseCountClause(parser, "TOP");
	}

	/** Parses the LIMIT counter. */
	private void parseLimit(SqlParser parser) throws Exception {
		this.parseCountClause(parser, "LIMIT");
	}

	/**
	 * Parses a TOP or LIMIT counter expression.
	 * 
	 * @param parser the SQL parser
	 * @param type the clause name, such as TOP or LIMIT
	 * @throws Exception if the clause is invalid
	 */
	private void parseCountClause(SqlParser parser, String type) throws Exception {
		SqlToken token = parser.currentToken();
		// At the end of input the existing rowLimit and rowOffset are left unchanged.
		if (token.isEnd())
			return;

		if (!token.equals(type))
			throw parser.error(Messages.format("Expected {0}. Found: {1}", new Object[] { type, token.text }));

		// "LIMIT 10" gives rowLimit 10 with rowOffset untouched. "LIMIT 5, 10" gives rowOffset 5
		// and rowLimit 10.
		int offset = -1;
		int count = 0;

		// Top or offset
		token = parser.nextToken();

		boolean[] ok = new boolean[1];
		offset = parseIntToken(token, ok);
		if (!ok[0])
			throw parser.error(
					Messages.format("Expected a number or ','. Found '{0}' instead.", new Object[] { token.text }));

		if (parser.peekToken().equals(",")) {
			parser.nextToken();
			// Count
			token = parser.nextToken();
			count = parseIntToken(token, ok);
			if (!ok[0])
				throw parser.error(
						Messages.format("Expected a number or ','. Found '{0}' instead.", new Object[] { token.text }));

			rowOffset = offset;
		} else {
			count = offset;
		}
		rowLimit = count;
	}

	/** Parses an integer token. */
	private int parseIntToken(SqlToken token, boolean[] ok) {
		// Returns -1 with ok[0] false for non-number tokens and for text that Integer.parseInt
		// rejects, such as "1.5" or "3000000000".
		int value = -1;
		ok[0] = false;
		try {
			if (token.type == TokenType.Number) {
				value = Integer.parseInt(token.text);
				ok[0] = true;
			}
		} catch (NumberFormatException ex) {
		}

		return value;
	}

	//------------------------------------------------------------------
	// SECTION: Having
	private void parseHaving(SqlParser parser) throws Exception {

		SqlToken token = parser.currentToken();

		if (!token.equals("HAVING"))
			throw Messages.createException("QueryException", "Expected HAVING. Found: {0}", new Object[] { token });

		having = parseExpression(parser);
		parser.nextToken();
	}

	//------------------------------------------------------------------
	// SECTION: Group by
	/**
	 * Parses the group by.
	 * 
	 * @param parser the SQL parser
	 * @throws Exception if the GROUP BY clause is invalid
	 */
	private void parseGroupBy(SqlParser parser) throws Exception {

		SqlToken currentToken = parser.currentToken();
		if (currentToken.isEnd())
			return;

		if (!currentToken.equals("GROUP"))
			throw parser.error(Messages.format("Expected GROUP. Found: {0}", (currentToken)));

		parser.expect("BY");

		// Columns
		do {
			// Each column must be an identifier. After a comma the loop reads the next one.
			currentToken = parser.nextIdentifier();
			groupBy.add(currentToken);

			// Comma or end
			currentToken = parser.nextToken();
			if (currentToken.isEnd())
				break;

			if (currentToken.equals(","))
				continue;

			// An unquoted LIMIT, HAVING or ORDER ends the list. A comment ends it silently, and
			// anything else is an error.
			if ((!currentToken.equals("LIMIT") && !currentToken.equals("HAVING") && !currentToken.equals("ORDER"))
					|| currentToken.quoted) {
				if (currentToken.type != TokenType.Comment) // it's an error
					throw parser.error(
							Messages.format("Expected a column name or ','. Found '{0}' instead.", currentToken));
			}
			break;
		} while (true);
	}

}
