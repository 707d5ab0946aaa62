// Stand-in for the host engine's RSBContext: what an operation sees of the host while it runs.
package belvomex.odata;

public interface RSBContext {
  // Inputs match without regard to case; an absent input reads as "".
  String getInput(String name);

  // The index-th value (0-based) of a multi-valued input, "" when there is none.
  String getInput(String name, int index);

  int getInputCount(String name);

  RSBItem getInputItem();

  RSBItem getOutputItem();

  RSBItem createItem();

  // A name ending in '#' appends one more value.
  void setOutput(String name, String value);

  // Sets the index-th value (0-based) of the output attribute.
  void setOutput(String name, String value, int index);

  // Hands the output item to the caller and starts a fresh one.
  void pushItem() throws RSBException;

  Object getService(String name);

  // Runs the named operation with the item as its input; each pushed item goes to the callback
  // (dropped when it is null).
  void call(String operation, RSBItem input, RSBCallback callback) throws RSBException;

  void call(String operation, RSBItem input, RSBCallback callback, Object arg4, Object arg5) throws RSBException;

  // Runs the named operation and returns the items it pushed, in order.
  RSBItem[] getFeed(String operation, RSBItem input) throws RSBException;
}
