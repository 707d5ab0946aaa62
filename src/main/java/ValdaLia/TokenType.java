package ValdaLia;

/** Kinds of SQL tokens. Keywords are Identifier tokens. */
public enum TokenType {
	Identifier, Str, Number, Operator, Comment, End
}
