package ValdaLia;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses from the TABLE keyword onward: optional IF NOT EXISTS, then column definitions and one
 * table-level PRIMARY KEY list. CONSTRAINT is rejected.
 */
public class CreateTableStatement extends SqlStatement {
  public List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
  public boolean ifNotExists = false;

  public CreateTableStatement() { }

  public CreateTableStatement(SqlParser p) throws Exception {
    p.expectKeyword("TABLE");
    
    SqlToken next = p.next();
    if (next.equals("IF")) {
      p.expectKeyword("NOT");
      p.expectKeyword("EXISTS");
      ifNotExists = true;
      next = p.next();
    }

    if (next.isEnd()) {
      throw p.error(ErrorFactory.localize("Expected table name but statement ended prematurely."));
    }
    tableToken = next;
    tableName = next.text;

    p.expectToken("(");

    while (true) {
      next = p.peek();
      if (next.equals("PRIMARY")) {
        // Both helpers return the next token peeked but not consumed, which must be ")" or ",".
        next = this.parsePrimaryKey(p);
      }
      else if (next.equals("CONSTRAINT")) {
        throw p.error(ErrorFactory.localize("Constraint is not supported yet. Only the primary key can be used."));
      }
      else {
        // Parse tokens column name, column type, then the rest
        next = this.parseColumnDefinition(p);
      }
      if (next.equals(")")) {
        // Consume ")"; after it, the statement has to end.
        p.next();
        if (!p.next().isEnd()) {
          throw(p.error(ErrorFactory.format("Syntax error near [{0}]", new Object[] { p.next().text })));
        }
        else {
          if (columns.size() <= 0) {
            throw(p.error(ErrorFactory.localize("Expected column definition but statement ended prematurely.")));
          }
          break; 
        }
      }
      else if (next.equals(",")) {
        p.next(); // it's a comma; just skip it
      }
      else {
        throw(p.error(ErrorFactory.format("Syntax error near [{0}]", new Object[] { next.text })));
      }
    }
  }

  /**
   * Key names must match columns defined earlier in the list, compared case-insensitively. For
   * example, PRIMARY KEY(Id, NAME) marks id and name. A name listed twice just sets the flag
   * again.
   */
  private SqlToken parsePrimaryKey(SqlParser p) throws Exception {
    p.next(); // primary
    p.expectToken("KEY");
    p.expectToken("(");
    SqlToken next = null;

    while (true) {
      next = p.next();
      if (next.isEnd()) {
        throw (p.error(ErrorFactory.localize("Expected primary key but statement ended prematurely.")));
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
        throw(p.error(ErrorFactory.format("No column definition [{0}].", new Object[] { next.text })));
      }
      next = p.peek();
      if (next.equals(",")) {
        p.next(); // have more PK
      }
      else if (next.equals(")")) {
        p.next(); // end of PK reached
        break;
      }
      else {
        throw(p.error(ErrorFactory.format("Syntax error near [{0}]", new Object[] { next.text })));
      }
    }

    next = p.peek();
    return next;
  }

  private SqlToken parseColumnDefinition(SqlParser p) throws Exception {
    ColumnDefinition cc = new ColumnDefinition();
    // Name and type are both consumed before either is checked for end of input.
    SqlToken next = p.next();
    SqlToken next2 = p.next();

    if (next.isEnd()) {
      throw(p.error(ErrorFactory.localize("Expecting column name but statement ended prematurely.")));
    }
    if (next2.isEnd()) {
      throw(p.error(ErrorFactory.localize("Expected data type but statement ended prematurely.")));
    }

    cc.name = next.text;
    cc.type = next2.text;

    // An optional size in parentheses is kept as one raw token, for example "255" from
    // VARCHAR(255). Only a single token may come before ")".
    next = p.peek();
    if (next.equals("(")) {
      p.next();
      next = p.next();
      if (next.isEnd()) {
        throw(p.error(ErrorFactory.localize("Expecting column size but statement ended prematurely.")));
      }
      cc.size = next.text;
      p.expectToken(")");
    }

    // Modifiers may appear in any order and may repeat. The first unrecognised token ends the
    // column and is returned unconsumed.
    while (true) {
      next = p.peek();
      if (next.equals("NOT")) {
        p.next();
        p.expectToken("NULL");
        cc.nullable = false;
      }
      else if (next.equals("PRIMARY")) {
        p.next();
        p.expectToken("KEY");
        cc.primaryKey = true;
      }
      else if (next.equals("AUTO_INCREMENT")) {
        p.next();
        cc.autoIncrement = true;
      }
      else if (next.equals("DEFAULT")) {
        p.next();
        next2 = p.next();
        // DEFAULT takes exactly one token, kept as raw text.
        cc.defaultValue = next2.text;
      }
      else {
        // A column is added to the list only here, after all its modifiers are read.
        columns.add(cc);
        break;
      }
    }

    return next;
  }

  @Override
  public String toSql(SqlDialect ql) {
    StringBuilder buf = new StringBuilder();
    buf.append("CREATE TABLE ");
    if (this.ifNotExists) {
      buf.append("IF NOT EXISTS ");
    }
    // Only names are quoted by the dialect. Type, size and default are copied verbatim.
    buf.append(ql.quote(this.tableName)).append("(");

    List<ColumnDefinition> pks = new ArrayList<ColumnDefinition>();
    for (int i=0; i<this.columns.size(); i++) {
      ColumnDefinition col = this.columns.get(i);
      if (i > 0) {
        buf.append(",");
      }
      buf.append(ql.quote(col.name)).append(" ");
      buf.append(col.type);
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
      buf.append(",");
      buf.append("PRIMARY KEY(");
      for (int i=0; i<pks.size(); i++) {
        ColumnDefinition cc = pks.get(i);
        if (i > 0) 
          buf.append(",");

        buf.append(ql.quote(cc.name));
      }
      buf.append(")");
    }

    buf.append(")");
    return buf.toString();
  }
}
