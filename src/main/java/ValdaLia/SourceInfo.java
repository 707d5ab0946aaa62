/*
 * Holds a prefix and suffix, both empty by default, plus an initially null handler.
 */
package ValdaLia;

class SourceInfo
{
    String prefix = "";

    String suffix = "";

    SourceHandler handler = null;
}
