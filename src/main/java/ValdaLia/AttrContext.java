package ValdaLia;

/**
 * The context an attribute of a query item is read in.
 */
public class AttrContext {
}
