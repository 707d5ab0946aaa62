package ValdaLia;

/** One ORDER BY column and its direction. */
public class OrderItem {

	public SqlToken column;
	public SortOrder order;

	public OrderItem(SqlToken column, SortOrder order) {
		this.column = column;
		this.order = order;
	}
}
