/*
 * Parses a CREATE TABLE statement into a table name, an IF NOT EXISTS flag and a list of column
 * definitions, and writes it back as SQL. The parsing constructor reads the header, then loops
 * over comma-separated items, handing each to parseColumnDefinition or parsePrimaryKey. Each
 * helper stops on the first token it does not handle and returns it unconsumed, and the loop
 * requires that token to be a comma or the closing parenthesis. toSql rebuilds the statement with
 * quoted names and gathers every primary-key column, whether marked inline or in a PRIMARY KEY
 * clause, into one trailing clause.
 */
package ValdaLia;

import java.util.ArrayList;
import java.util.List;

public class CreateTableStatement extends SqlStatement {
  public List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
  public boolean ifNotExists = false;

  public CreateTableStatement() { }

  public CreateTableStatement(SqlParser p) throws Exception {
    p.expect("TABLE");
    
    SqlToken next = p.nextToken();
    if (next.equals("IF")) {
      p.expect("NOT");
      p.expect("EXISTS");
      ifNotExists = true;
      next = p.nextToken();
    }

    if (next.isEnd()) {
      throw p.error(Messages.get("Expected table name but statement ended prematurely."));
    }
    tableToken = next;
    tableName = next.text;

    p.expect("(");

    while (true) {
      next = p.peekToken();
      if (next.equals("PRIMARY")) {
        next = this.parsePrimaryKey(p);
      }
      else if (next.equals("CONSTRAINT")) {
        throw p.error(Messages.get("Constraint is not supported yet. Only the primary key can be used."));
      }
      else {
        // Parse tokens column name, column type, then the rest
        next = this.parseColumnDefinition(p);
      }
      // After the closing parenthesis nothing may follow, and at least one column must have been
      // defined.
      if (next.equals(")")) {
        p.nextToken();
        SqlToken extra = p.nextToken();
        if (!extra.isEnd()) {
          throw(p.error(Messages.format("Syntax error near [{0}]", new Object[] { extra.text })));
        }
        else {
          if (columns.size() <= 0) {
            throw(p.error(Messages.get("Expected column definition but statement ended prematurely.")));
          }
          break; 
        }
      }
      else if (next.equals(",")) {
        p.nextToken(); // it's a comma; just skip it
      }
      else {
        throw(p.error(Messages.format("Syntax error near [{0}]", new Object[] { next.text })));
      }
    }
  }

  /**
   * Columns listed in PRIMARY KEY(...) are looked up case-insensitively among columns already
   * parsed, so the clause must follow the definitions it names. For example, id INT, PRIMARY
   * KEY(ID) marks id, while a key naming a column defined later fails with No column definition.
   */
  private SqlToken parsePrimaryKey(SqlParser p) throws Exception {
    p.nextToken(); // primary
    p.expect("KEY");
    p.expect("(");
    SqlToken next = null;

    while (true) {
      next = p.nextToken();
      if (next.isEnd()) {
        throw (p.error(Messages.get("Expected primary key but statement ended prematurely.")));
      }
      boolean foundPK = false;
      for (ColumnDefinition cc : columns) {
        if (cc.name.toLowerCase().equals(next.text.toLowerCase())) {
          cc.primaryKey = true;
          foundPK = true;
          break;
        }
      }
      if (!foundPK) {
        throw(p.error(Messages.format("No column definition [{0}].", new Object[] { next.text })));
      }
      next = p.peekToken();
      if (next.equals(",")) {
        p.nextToken(); // have more PK
      }
      else if (next.equals(")")) {
        p.nextToken(); // end of PK reached
        break;
      }
      else {
        throw(p.error(Messages.format("Syntax error near [{0}]", new Object[] { next.text })));
      }
    }

    next = p.peekToken();
    return next;
  }

  private SqlToken parseColumnDefinition(SqlParser p) throws Exception {
    ColumnDefinition cc = new ColumnDefinition();
    SqlToken next = p.nextToken();
    // Name and type are both read before either is checked, so a statement ending right after the
    // column name reports the missing data type.
    SqlToken next2 = p.nextToken();

    if (next.isEnd()) {
      throw(p.error(Messages.get("Expecting column name but statement ended prematurely.")));
    }
    if (next2.isEnd()) {
      throw(p.error(Messages.get("Expected data type but statement ended prematurely.")));
    }

    cc.name = next.text;
    cc.type = next2.text;

    next = p.peekToken();
    if (next.equals("(")) {
      p.nextToken();
      // Only a single size token is taken, so a two-part size such as (10,2) fails at the expected
      // closing parenthesis.
      next = p.nextToken();
      if (next.isEnd()) {
        throw(p.error(Messages.get("Expecting column size but statement ended prematurely.")));
      }
      cc.size = next.text;
      p.expect(")");
    }

    // Modifiers may come in any order and may repeat. The first other token ends the column, which
    // is only then added to the list, and that token is left for the caller.
    while (true) {
      next = p.peekToken();
      if (next.equals("NOT")) {
        p.nextToken();
        p.expect("NULL");
        cc.nullable = false;
      }
      else if (next.equals("PRIMARY")) {
        p.nextToken();
        p.expect("KEY");
        cc.primaryKey = true;
      }
      else if (next.equals("AUTO_INCREMENT")) {
        p.nextToken();
        cc.autoIncrement = true;
      }
      else if (next.equals("DEFAULT")) {
        p.nextToken();
        // A string value such as O'Brien is stored as 'O''Brien', with embedded quotes doubled;
        // any other token type is kept as its plain text.
        next2 = p.nextToken();
        // DEFAULT takes exactly one token; a string is quoted again.
        cc.defaultValue = next2.type == TokenType.Str ? "'" + next2.text.replace("'", "''") + "'" : next2.text;
      }
      else {
        columns.add(cc);
        break;
      }
    }

    return next;
  }

  @Override
  public String toSql(SqlBuilder builder) {
    StringBuilder buf = new StringBuilder();
    buf.append("CREATE TABLE ");
    if (this.ifNotExists) {
      buf.append("IF NOT EXISTS ");
    }
    buf.append(builder.quote(this.tableName)).append("(");

    List<ColumnDefinition> pks = new ArrayList<ColumnDefinition>();
    for (int i=0; i<this.columns.size(); i++) {
      ColumnDefinition col = this.columns.get(i);
      if (i > 0) {
        buf.append(",");
      }
      buf.append(builder.quote(col.name)).append(" ");
      buf.append(col.type);
      // size and defaultValue must be non-null here, since length() is called on both; empty
      // values are simply left out.
      if (col.size.length() > 0) {
        buf.append("(").append(col.size).append(")");
      }
      if (!col.nullable) {
        buf.append(" NOT NULL");
      }
      if (col.autoIncrement) {
        buf.append(" AUTO_INCREMENT");
      }
      if (col.defaultValue.length() > 0) {
        buf.append(" DEFAULT ").append(col.defaultValue);
      }
      if (col.primaryKey) {
        pks.add(col);
      }
    }

    // Append the primary key clause, if any
    if (pks.size() > 0) {
      // For example, columns id INT NOT NULL and name VARCHAR(20) with id as key yield quoted-id
      // INT NOT NULL,quoted-name VARCHAR(20),PRIMARY KEY(quoted-id) between the parentheses.
      buf.append(",");
      buf.append("PRIMARY KEY(");
      for (int i=0; i<pks.size(); i++) {
        ColumnDefinition cc = pks.get(i);
        if (i > 0) 
          buf.append(",");

        buf.append(builder.quote(cc.name));
      }
      buf.append(")");
    }

    buf.append(")");
    return buf.toString();
  }
}
