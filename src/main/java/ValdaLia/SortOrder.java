/*
 * Two sort directions, ascending and descending.
 */
package ValdaLia;

public enum SortOrder {
	Asc, Desc
}
