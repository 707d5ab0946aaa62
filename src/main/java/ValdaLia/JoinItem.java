package ValdaLia;

/** A joined source: the join type ("INNER", "LEFT OUTER", ..., "NATURAL" for a comma), table and ON condition. */
public class JoinItem {

	public String joinType;
	public SqlToken tableToken;
	public String tableName;
	/** The ON condition; null for NATURAL. */
	public SqlExpression condition;
}
