// Stand-in for the host engine's RSBFormatter: a value formatter the host evaluates with its arguments.
package belvomex.odata;

public interface RSBFormatter {
  String info();

  String evaluate(String[] args) throws RSBException;
}
