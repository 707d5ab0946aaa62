/*
 * Empty interface with no members, so implementers gain only the type.
 */
package ValdaLia;

interface SourceHandler {
}
