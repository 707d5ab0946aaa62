package ValdaLia;

/**
 * A property whose members are sent as one complex value.
 */
public class ComplexProperty extends ODataProperty {
}
