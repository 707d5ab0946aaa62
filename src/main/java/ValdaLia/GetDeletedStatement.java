package ValdaLia;

/**
 * GETDELETED FROM statement object.
 */
public class GetDeletedStatement extends SqlStatement
{
    /**
     * Initializes a new instance of the GetDeletedStatement class.
     */
    public GetDeletedStatement()
    {
    }

    /**
     * Initializes a new instance of the GetDeletedStatement class.
     *
     * @param parser The query tokenizer.
     * @throws Exception
     */
    public GetDeletedStatement(SqlParser parser) throws Exception
    {
        // Grammar is GETDELETED FROM table [WHERE expression]; the tokenizer must be on FROM when
        // this runs.
        parser.expect("FROM");

        // parse table.
        parseTable(parser);

        // parse where clause.
        parseWhere(parser);
    }

    /**
     * Parse the WHERE .. statement.
     *
     * @param parser The query tokenizer.
     * @throws Exception
     */
    private void parseWhere(SqlParser parser) throws Exception
    {
        // No more work to do if the tokenizer is already at the end.
        if (parser.peekToken().isEnd())
            return;

        // After the table, the statement must either end or continue with WHERE.
        parser.expect("WHERE");

        // parse simple expression.
        whereClause = parseExpression(parser);
    }

    /**
     *  Parse the table clause.
     *
     * @param parser The query tokenizer.
     * @throws Exception
     */
    private void parseTable(SqlParser parser) throws Exception
    {
        // get the next token.
        SqlToken token = parser.peekToken();
        // The table name is the single next token; an end or a WHERE here means it was left out.
        if (token.isEnd())
            throw parser.error(Messages.get("Expected table name but statement ended prematurely."));
        if (token.equals("WHERE"))
            throw parser.error(Messages.get("Expected table name before WHERE keyword."));

        tableToken = token;
        tableName = token.text;
        // Moves past the table name so parseWhere starts on the following token.
        parser.nextToken();
    }

    @Override
    protected SqlStatement createEmpty()
    {
        return new GetDeletedStatement();
    }

    @Override
    public String toSql(SqlBuilder builder)
    {
        StringBuilder sb = new StringBuilder();

        // Table name.
        sb.append("GETDELETED").append(" FROM ").append(
            builder.quote(tableName));

        // Where clause.
        if (whereClause != null)
        {
            sb.append(" WHERE ");
            whereClause.appendTo(sb, builder);
        }

        return sb.toString();
    }
}
