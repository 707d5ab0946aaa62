/*
 * Declares an empty abstract class with no fields or methods.
 */
package ValdaLia;

public abstract class AbstractFormatter {
}
