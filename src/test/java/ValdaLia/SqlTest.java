/*
 * Tests a SQL parser and writer. The first token picks SELECT or CREATE parsing, and anything else
 * goes to GETDELETED parsing. Each statement is written back through an SqlBuilder that sets the
 * quote characters. Parse errors are RSBExceptions with code QueryException. The bracket builder
 * writes row limits as LIMIT, and the double-quote builder writes them as TOP.
 */
package ValdaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import belvomex.odata.RSBException;

public class SqlTest {
  private static final SqlBuilder BRACKETS = new SqlBuilder('[', ']', false, true, true);
  private static final SqlBuilder QUOTES = new SqlBuilder('"', '"', true, false, false);

  /**
   * The keyword token is consumed here, so each statement constructor starts at the next token.
   * Any other keyword reaches GETDELETED parsing, whose own errors reject it.
   */
  private static SqlStatement parse(String sql) throws Exception {
    SqlParser p = new SqlParser(sql);
    SqlToken keyword = p.nextToken();
    if (keyword.isKeyword("SELECT"))
      return new SelectQuery(p);
    if (keyword.isKeyword("CREATE"))
      return new CreateTableStatement(p);
    return new GetDeletedStatement(p);
  }

  private static String write(String sql) throws Exception {
    return parse(sql).toSql(BRACKETS);
  }

  /**
   * Any exception is cast to RSBException, so a different exception type fails with a
   * ClassCastException rather than a message mismatch.
   */
  private static String error(String sql) {
    try {
      parse(sql);
    } catch (Exception e) {
      assertEquals("QueryException", ((RSBException) e).getCode());
      return e.getMessage();
    }
    fail("no error for " + sql);
    return null;
  }

  @Test
  public void selectIsParsedAndWrittenBack() throws Exception {
    // The doubled quote in 'O''Hara' stays doubled on output. A bare JOIN is written as INNER
    // JOIN, and a table alias gets AS.
    SelectQuery q = (SelectQuery) parse("select distinct c.Name, o.Total as Sum from Customers c "
        + "join Orders o on c.Id = o.CustomerId, Items where c.Name = 'O''Hara' or c.Age > 30 order by Name desc");
    assertEquals("Customers", q.fromTable);
    // selectAliases is indexed by select position, so index 1 is the alias of the second column.
    assertEquals("Sum", q.selectAliases.get(1));
    assertEquals("SELECT DISTINCT [c].[Name], [o].[Total] AS [Sum] FROM [Customers] AS [c] INNER JOIN [Orders] AS [o] "
        + "ON [c].[Id] = [o].[CustomerId], [Items] WHERE [c].[Name] = 'O''Hara' OR [c].[Age] > 30 ORDER BY [Name] DESC",
        q.toSql(BRACKETS));
  }

  @Test
  public void selectRowLimits() throws Exception {
    assertEquals("SELECT [a] FROM [t] LIMIT 10", write("SELECT TOP 10 a FROM t"));
    // The double-quote builder writes TOP right after SELECT, with a doubled space, and drops the
    // offset 5. The bracket builder keeps both as LIMIT 5,10.
    assertEquals("SELECT  TOP 10 \"a\" FROM \"t\"", parse("SELECT a FROM t LIMIT 5, 10").toSql(QUOTES));
    SelectQuery q = (SelectQuery) parse("SELECT a FROM t LIMIT 5, 10");
    assertEquals(5, q.rowOffset);
    assertEquals(10, q.rowLimit);
    assertEquals("SELECT [a] FROM [t] LIMIT 5,10", q.toSql(BRACKETS));
    // -1 means no row limit.
    assertEquals(-1, ((SelectQuery) parse("SELECT a FROM t")).rowLimit);
    // _LAST_ is passed through without quotes.
    assertEquals("SELECT _LAST_ * FROM [t]", write("SELECT _LAST_ * FROM t"));
    assertEquals("Expected a number or ','. Found 'x' instead.", error("SELECT a FROM t LIMIT x"));
    assertEquals("Expected a number or ','. Found 'FROM' instead.", error("SELECT TOP FROM t"));
  }

  /**
   * The 5 s timeout turns a parser that stops advancing into a failure instead of a hang.
   */
  @Test(timeout = 5000)
  public void selectSourcesAndJoins() throws Exception {
    SelectQuery q = (SelectQuery) parse("SELECT * FROM a x LEFT OUTER JOIN b ON x.id = b.id AND b.n > 1 FULL JOIN c ON (c.id = b.id), d");
    assertEquals("a", q.fromTable);
    assertEquals("x", q.aliases.get("a"));
    assertEquals("LEFT OUTER", q.joins.get(0).joinType);
    assertEquals("FULL", q.joins.get(1).joinType);
    // A table listed after a comma is recorded as a NATURAL join and written back as ", [d]".
    assertEquals("NATURAL", q.joins.get(2).joinType);
    assertEquals("d", q.joins.get(2).tableName);
    assertEquals("SELECT * FROM [a] AS [x] LEFT OUTER JOIN [b] ON [x].[id] = [b].[id] AND [b].[n] > 1 "
        + "FULL JOIN [c] ON ([c].[id] = [b].[id]), [d]", q.toSql(BRACKETS));
    // Parentheses around a join are dropped on output.
    assertEquals("SELECT * FROM [a] INNER JOIN [b] ON [a].[k] = [b].[k]", write("SELECT * FROM (a JOIN b ON a.k = b.k)"));
    assertEquals("Missing closing parenthesis.", error("SELECT * FROM (a JOIN b ON a.k = b.k"));
    assertEquals("Syntax error near [WHERE]", error("SELECT * FROM (a WHERE x = 1)"));
    assertEquals("Syntax error near [y]", error("SELECT * FROM t x y"));
    assertEquals("Syntax error near [WHERE]", error("SELECT * FROM a, WHERE x = 1"));
    assertEquals("Syntax error near [5]", error("SELECT * FROM t 5"));
    assertEquals("Syntax error near [AS]", error("SELECT * FROM t AS WHERE a = 1"));
    assertEquals("Syntax error near [FROM]", error("SELECT a FROM"));
    assertEquals("Expected ON. Found: WHERE", error("SELECT * FROM a JOIN b WHERE a.k = 1"));
  }

  @Test
  public void selectWhereTree() throws Exception {
    SelectQuery q = (SelectQuery) parse("SELECT a FROM t WHERE a = 1 OR NOT (b <> 'x' AND c IS NOT NULL) AND d >= -2.5");
    // AND binds tighter than OR, and NOT applies to the parenthesised group, so the tree reads a =
    // 1 OR ((NOT (...)) AND d >= -2.5).
    BinaryExpression or = (BinaryExpression) q.whereClause;
    assertEquals("OR", or.operator);
    assertEquals("a", ((BinaryExpression) or.left).left.text);
    BinaryExpression and = (BinaryExpression) or.right;
    ParenExpression group = (ParenExpression) ((UnaryExpression) and.left).operand;
    BinaryExpression isNull = (BinaryExpression) ((BinaryExpression) group.inner).right;
    assertEquals("IS NOT", isNull.operator);
    // NULL after IS NOT is held as an identifier literal.
    assertEquals(TokenType.Identifier, ((LiteralExpression) isNull.right).type);
    // The minus sign is part of the number literal.
    assertEquals("-2.5", ((BinaryExpression) and.right).right.text);
    assertEquals("SELECT [a] FROM [t] WHERE [a] = 1 OR NOT ([b] <> 'x' AND [c] IS NOT NULL) AND [d] >= -2.5", q.toSql(BRACKETS));
    assertEquals("SELECT [a] FROM [t] WHERE [a] + [b] * 2 LIKE 'p%'", write("SELECT a FROM t WHERE a + b * 2 LIKE 'p%'"));
    assertEquals("Syntax error near [b]", error("SELECT a FROM t WHERE a = 1 b"));
    assertEquals("Syntax error near [ORDER]", error("SELECT a FROM t WHERE ORDER BY a"));
    // At the end of input, the Found part of the message is empty.
    assertEquals("Expected ). Found: ", error("SELECT a FROM t WHERE (a = 1"));
  }

  @Test
  public void selectGroupHavingOrder() throws Exception {
    assertEquals("SELECT [City], COUNT(*) AS [n] FROM [c] GROUP BY [City], [Country] HAVING COUNT(*) > 1 LIMIT 3",
        write("SELECT City, COUNT(*) n FROM c GROUP BY City, Country HAVING COUNT(*) > 1 LIMIT 3"));
    // ORDER BY before GROUP BY is accepted, but output always puts GROUP BY first and writes
    // ascending order as ASC.
    SelectQuery q = (SelectQuery) parse("SELECT a FROM t ORDER BY a, b DESC GROUP BY a");
    assertEquals(SortOrder.Desc, q.orderBy.get(1).order);
    assertEquals("b", q.orderBy.get(1).column.text);
    assertEquals("SELECT [a] FROM [t] GROUP BY [a] ORDER BY [a] ASC, [b] DESC", q.toSql(BRACKETS));
    assertEquals("Expected a column name or ','. Found 'HAVING' instead.", error("SELECT a FROM t ORDER BY a HAVING a > 1"));
    assertEquals("Expected a column name or ','. Found 'x' instead.", error("SELECT a FROM t GROUP BY a x"));
    assertEquals("Expected a name. Found: LIMIT", error("SELECT a FROM t ORDER BY LIMIT 1"));
  }

  @Test
  public void tokensOfTheProjectsSql() throws Exception {
    // Double quotes, brackets and backticks all mark names, and block and line comments are
    // skipped. A name with # needs no quotes on input, and a bare alias after a column is written
    // with AS.
    assertEquals("SELECT [Id] AS [k], 'it''s' FROM [Orders#TEMP] INNER JOIN [my table] ON [Orders#TEMP].[Id] = [my table].[x]",
        write("SELECT \"Id\" k, 'it''s' FROM [Orders#TEMP] /* note */ JOIN `my table` ON Orders#TEMP.Id = [my table].x -- end"));
    // A trailing semicolon is dropped, and an exponent number is kept as written.
    assertEquals("SELECT * FROM [LastResultInfo#TEMP] WHERE [v] = 1.5e3", write("SELECT * FROM LastResultInfo#TEMP WHERE v = 1.5e3;"));
    // A doubled ] inside brackets stands for one ] and is written back doubled.
    assertEquals("SELECT [a]]b] FROM [t]", write("SELECT [a]]b] FROM t"));
    assertEquals("Missing closing quote near ['abc]", error("SELECT 'abc"));
  }

  @Test
  public void createTableIsWrittenWithQuotedNames() throws Exception {
    // The inline PRIMARY KEY on Id and the table-level PRIMARY KEY(name) merge into one clause.
    // The lower-case name matches the column Name and is written with the column's spelling.
    assertEquals("CREATE TABLE IF NOT EXISTS \"Orders#TEMP\"(\"Id\" int NOT NULL AUTO_INCREMENT,\"Name\" VARCHAR(255) "
        + "DEFAULT 'a''b',\"Qty\" int DEFAULT 0,PRIMARY KEY(\"Id\",\"Name\"))",
        parse("CREATE TABLE IF NOT EXISTS [Orders#TEMP] (Id int NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "Name VARCHAR(255) DEFAULT 'a''b', Qty int DEFAULT 0, PRIMARY KEY(name))").toSql(QUOTES));
  }

  @Test
  public void createTableErrors() {
    // Only PRIMARY KEY is accepted as a table constraint, and its columns must be defined.
    assertEquals("Constraint is not supported yet. Only the primary key can be used.", error("CREATE TABLE t (a int, CONSTRAINT pk)"));
    assertEquals("No column definition [b].", error("CREATE TABLE t (a int, PRIMARY KEY(b))"));
    assertEquals("Syntax error near [x]", error("CREATE TABLE t (a int) x y"));
    assertEquals("Expected table name but statement ended prematurely.", error("CREATE TABLE IF NOT EXISTS"));
    assertEquals("Expected data type but statement ended prematurely.", error("CREATE TABLE t (a"));
    assertEquals("Expected TABLE. Found: VIEW", error("CREATE VIEW v"));
  }

  @Test
  public void getDeletedIsParsedAndWrittenBack() throws Exception {
    // GETDELETED takes a table after FROM and an optional WHERE filter, written back with the
    // builder's quoting.
    GetDeletedStatement s = (GetDeletedStatement) parse("GETDELETED FROM Customers WHERE Id = 5 AND Name LIKE 'a%'");
    assertEquals("Customers", s.tableName);
    assertEquals("GETDELETED FROM \"Customers\" WHERE \"Id\" = 5 AND \"Name\" LIKE 'a%'", s.toSql(QUOTES));
    assertEquals("GETDELETED FROM [t]", write("GETDELETED FROM t;"));
  }

  @Test
  public void getDeletedErrors() {
    assertEquals("Expected table name but statement ended prematurely.", error("GETDELETED FROM"));
    // WHERE right after FROM is read as a keyword, not as a table name.
    assertEquals("Expected table name before WHERE keyword.", error("GETDELETED FROM WHERE a = 1"));
    assertEquals("Expected WHERE. Found: x", error("GETDELETED FROM t x"));
    assertEquals("Expected FROM. Found: t", error("GETDELETED t"));
  }
}
