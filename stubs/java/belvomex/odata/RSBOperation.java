// Stand-in for the host engine's RSBOperation: an operation (plug-in) the host runs by name.
package belvomex.odata;

public interface RSBOperation {
  void exec(RSBContext context) throws RSBException;

  String info();
}
