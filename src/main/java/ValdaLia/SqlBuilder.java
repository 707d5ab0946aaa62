package ValdaLia;

/** The target dialect a statement is written for: how names are quoted and rows limited. */
public class SqlBuilder {

	private final char open;
	private final char close;
	private final boolean top;
	private final boolean limit;
	private final boolean limitOffset;

	public SqlBuilder(char open, char close, boolean top, boolean limit, boolean limitOffset) {
		this.open = open;
		this.close = close;
		this.top = top;
		this.limit = limit;
		this.limitOffset = limitOffset;
	}

	/** Quotes a name, doubling the closing quote inside it. */
	public String quote(String name) {
		return open + name.replace(String.valueOf(close), "" + close + close) + close;
	}

	public boolean supportsTop() {
		return top;
	}

	public boolean supportsLimit() {
		return limit;
	}

	public boolean supportsLimitOffset() {
		return limitOffset;
	}
}
