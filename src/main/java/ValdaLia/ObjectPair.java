/*
 * Pair whose constructor hands both Object values straight to Pair.
 */
package ValdaLia;

public class ObjectPair extends Pair
{
    public ObjectPair(Object first, Object second)
    {
        super(first, second);
    }
}
