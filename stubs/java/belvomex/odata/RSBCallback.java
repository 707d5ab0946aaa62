// Stand-in for the host engine's RSBCallback: receives each item an operation pushes.
package belvomex.odata;

public interface RSBCallback {
  void fireItem(RSBItem item) throws RSBException;
}
