/*
 * executeQuery takes a SQL string through parsing, a shape check, a column lookup, query-item
 * setup and a paged search. Any form that cannot be mapped throws the
 * SQLFeatureNotSupportedException from unsupported(). The columns are looked up once into a
 * lower-cased map that property and toFilter share. Failures of the service calls surface as
 * DriverException with the service's message. Every Statement method other than executeQuery,
 * close and isClosed throws.
 */
package ValdaLia;

import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A JDBC statement that runs a SELECT on one entity set: the query is parsed, handed to
 * odataadoExecuteSearch through the _query item (table, limit, offset, ODataSelect, ODataOrderBy,
 * ODataFilter), and the rows it pushes come back as a ResultSet. Forms with no OData equivalent are
 * not supported.
 */
public class BaseStatement implements Statement {

    /**
     * Its internalConnection makes every service call and supplies the query item.
     */
    protected BaseConnection connection;

    /**
     * Set by close and reported by isClosed.
     */
    private boolean closed;

    protected BaseStatement(BaseConnection connection) throws SQLException {
        this.connection = connection;
    }

    /**
     * Returns a CachedRowSet of VARCHAR columns, positioned before its first row, that holds the
     * rows gathered across all pages.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        SelectQuery query;
        try {
            SqlParser parser = new SqlParser(sql);
            // Only a statement whose first token is the SELECT keyword goes on, and SelectQuery
            // reads the rest from the same parser.
            if (!parser.nextToken().isKeyword("SELECT"))
                throw unsupported();
            query = new SelectQuery(parser);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new DriverException(e.getMessage());
        }
        // Rejected when fromTable is missing, or when distinct or last is set or a subquery,
        // joins, GROUP BY or HAVING is present, all before any service call.
        if (query.fromTable == null || query.distinct || query.last || query.subquery != null
                || !query.joins.isEmpty() || !query.groupBy.isEmpty() || query.having != null)
            throw unsupported();

        List<String> columns = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < query.selectList.size(); i++) {
            SqlExpression column = query.selectList.get(i);
            // Every select item must be a plain column expression.
            if (!(column instanceof ColumnExpression))
                throw unsupported();
            // A "*" item is left out of columns, so columns ends up shorter than selectList; later
            // steps use that difference to detect a star.
            if (!column.text.equals("*")) {
                columns.add(column.text);
                // The label is the alias when one is given and the column text otherwise, so
                // SELECT Name AS N gives column Name with label N.
                labels.add(query.selectAliases.get(i).length() > 0 ? query.selectAliases.get(i) : column.text);
            }
        }
        InternalConnection conn = connection.internalConnection;
        List<String> tableColumns = new ArrayList<String>();
        Hashtable<String, String> properties = new Hashtable<String, String>();
        try {
            RSBItem input = conn.createItem();
            // The column lookup is limited to the FROM table through the query:table attribute.
            input.setAttr("query:table", query.fromTable);
            for (RSBItem column : conn.execute("odataadoGetTableColumns", input)) {
                tableColumns.add(column.getAttr("columnname"));
                // Keys are lower-cased column names, so later lookups ignore case; values are the
                // internal names, which may be empty.
                properties.put(column.getAttr("columnname").toLowerCase(), column.getAttr("other:int_ColumnName"));
            }
        } catch (RSBException e) {
            throw new DriverException(e.getMessage());
        }
        List<String> select = new ArrayList<String>();
        for (String column : columns) {
            String property = property(properties, column);
            // Only the part before the first "/" is selected, so an internal name Address.City,
            // written Address/City, selects Address.
            String name = property == null ? null : property.split("/")[0];
            // Columns that property maps to null are skipped, and a name already selected is not
            // added twice.
            if (name != null && !select.contains(name))
                select.add(name);
        }
        StringBuilder orderBy = new StringBuilder();
        // ORDER BY keeps its order and each item becomes "property asc" or "property desc",
        // comma-joined: Name DESC, Age gives "Name desc,Age asc".
        for (OrderItem item : query.orderBy) {
            String property = property(properties, item.column.text);
            // Items whose property is null drop out of the ordering.
            if (property != null)
                orderBy.append(orderBy.length() > 0 ? "," : "").append(property)
                        .append(item.order == SortOrder.Desc ? " desc" : " asc");
        }

        // The query item comes from the connection, and its values must be in place before the
        // first odataadoExecuteSearch call below.
        DataRow queryItem = conn.getQueryItem();
        queryItem.setValue("table", query.fromTable);
        // A negative rowLimit or rowOffset means none was given and is sent as an empty string.
        queryItem.setValue("limit", query.rowLimit >= 0 ? String.valueOf(query.rowLimit) : "");
        queryItem.setValue("offset", query.rowOffset >= 0 ? String.valueOf(query.rowOffset) : "");
        // With a "*" in the list the select is sent empty; otherwise it is the comma-joined,
        // deduplicated names.
        queryItem.setValue("ODataSelect", query.selectList.size() > columns.size() ? "" : String.join(",", select));
        queryItem.setValue("ODataOrderBy", orderBy.toString());
        // An unmappable WHERE clause throws here, before any search is run.
        queryItem.setValue("ODataFilter", query.whereClause == null ? "" : toFilter(query.whereClause, properties));
        try {
            // With a star, the result takes every table column in listed order and uses the raw
            // column names as labels.
            if (columns.size() < query.selectList.size()) {
                columns = tableColumns;
                labels = tableColumns;
            }
            List<RSBItem> rows = new ArrayList<RSBItem>();
            String next = "";
            // The first request sends an empty rows@next link.
            do {
                RSBItem input = conn.createItem();
                input.setAttr("rows@next", next);
                // The link is reset, so a page with no rows ends the loop.
                next = "";
                for (RSBItem row : conn.execute("odataadoExecuteSearch", input)) {
                    rows.add(row);
                    // Only the link from the page's last row is kept.
                    next = row.getAttr("rows@next");
                }
            } while (next.length() > 0 && (query.rowLimit < 0 || rows.size() < query.rowLimit));
            return toResultSet(columns, labels, rows);
        } catch (RSBException e) {
            throw new DriverException(e.getMessage());
        }
    }

    /** Writes a WHERE clause as an OData $filter: comparisons of a column with a literal, AND, OR, parentheses. */
    private static String toFilter(SqlExpression e, Hashtable<String, String> properties) throws SQLException {
        // The parentheses are kept around the translated inner expression.
        if (e instanceof ParenExpression)
            return "(" + toFilter(((ParenExpression) e).inner, properties) + ")";
        if (!(e instanceof BinaryExpression))
            throw unsupported();
        BinaryExpression binary = (BinaryExpression) e;
        // AND and OR recurse into both sides and are written in lower case: (A = 1 AND B = 'x')
        // gives "(A eq 1 and B eq 'x')".
        if (binary.operator.equals("AND") || binary.operator.equals("OR"))
            return toFilter(binary.left, properties) + " " + binary.operator.toLowerCase() + " " + toFilter(binary.right, properties);
        // Only a column on the left is accepted, so 1 = A is refused, and so is a column that maps
        // to null.
        String property = binary.left instanceof ColumnExpression ? property(properties, binary.left.text) : null;
        // Pairs of SQL operator and OData operator, read two at a time; both <> and != become ne.
        String[] ops = {"=", "eq", "<>", "ne", "!=", "ne", "<", "lt", ">", "gt", "<=", "le", ">=", "ge"};
        for (int i = 0; i < ops.length; i += 2) {
            if (binary.operator.equals(ops[i]) && property != null && binary.right instanceof LiteralExpression) {
                LiteralExpression value = (LiteralExpression) binary.right;
                // Embedded quotes in string literals are doubled, so O'Hara becomes 'O''Hara';
                // other literals are lower-cased, so TRUE is sent as true.
                return property + " " + ops[i + 1] + " " + (value.type == TokenType.Str
                        ? "'" + value.text.replace("'", "''") + "'" : value.text.toLowerCase());
            }
        }
        // LIKE, IS, arithmetic, and comparisons whose right side is not a literal all end here.
        throw unsupported();
    }

    /**
     * The service's name of a column as the table lists it: its internal name with "." written as
     * "/", or null for the table's own Id and Etag columns, which are not sent.
     */
    private static String property(Hashtable<String, String> properties, String column) {
        // The lookup ignores the column's case because the keys were stored lower-cased.
        String name = properties.get(column.toLowerCase());
        // A column the table does not list, or one with an empty internal name, is sent as
        // written.
        if (name == null || name.length() == 0)
            return column;
        // The null comes only from the prefix check, so any internal name beginning with BelvoMex.
        // is dropped.
        return name.startsWith("BelvoMex.") ? null : name.replace('.', '/');
    }

    /**
     * Builds an in-memory row set in which every column is typed VARCHAR and both named and
     * labelled by its label, and each cell is the row's attribute for the column name.
     */
    private static ResultSet toResultSet(List<String> columns, List<String> labels, List<RSBItem> rows) throws SQLException {
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            meta.setColumnName(i + 1, labels.get(i));
            meta.setColumnLabel(i + 1, labels.get(i));
            meta.setColumnType(i + 1, Types.VARCHAR);
        }
        CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
        result.setMetaData(meta);
        for (RSBItem row : rows) {
            // A row is inserted before the current one, so the cursor stays on the last row.
            result.last();
            result.moveToInsertRow();
            for (int i = 0; i < columns.size(); i++)
                result.updateString(i + 1, row.getAttr(columns.get(i)));
            result.insertRow();
            result.moveToCurrentRow();
        }
        // Rewinds so that the caller's first next() lands on the first row.
        result.beforeFirst();
        return result;
    }

    /**
     * Only marks the statement closed; nothing is released.
     */
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }

    /**
     * Shared by every rejected feature, so all of them report the same exception from
     * BaseConnection.
     */
    private static SQLFeatureNotSupportedException unsupported() { return BaseConnection.unsupported(); }

    /**
     * The remaining Statement methods all throw, including updates, batches, settings, warnings
     * and getConnection.
     */
    public int executeUpdate(String sql) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public boolean execute(String sql) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public void addBatch(String sql) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public void cancel() throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    public void clearWarnings() throws SQLException { throw unsupported(); }
    public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int max) throws SQLException { throw unsupported(); }
    public int getMaxRows() throws SQLException { throw unsupported(); }
    public void setMaxRows(int max) throws SQLException { throw unsupported(); }
    public void setEscapeProcessing(boolean enable) throws SQLException { throw unsupported(); }
    public int getQueryTimeout() throws SQLException { throw unsupported(); }
    public void setQueryTimeout(int seconds) throws SQLException { throw unsupported(); }
    public void setCursorName(String name) throws SQLException { throw unsupported(); }
    public ResultSet getResultSet() throws SQLException { throw unsupported(); }
    public int getUpdateCount() throws SQLException { throw unsupported(); }
    public boolean getMoreResults() throws SQLException { throw unsupported(); }
    public boolean getMoreResults(int current) throws SQLException { throw unsupported(); }
    public void setFetchDirection(int direction) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    public void setFetchSize(int rows) throws SQLException { throw unsupported(); }
    public int getFetchSize() throws SQLException { throw unsupported(); }
    public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
    public int getResultSetType() throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public Connection getConnection() throws SQLException { throw unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    public void setPoolable(boolean poolable) throws SQLException { throw unsupported(); }
    public boolean isPoolable() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw unsupported(); }
}
