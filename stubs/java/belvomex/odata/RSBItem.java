// Stand-in for the host engine's RSBItem: a set of named, possibly multi-valued attributes.
package belvomex.odata;

public interface RSBItem {
  // Names match without regard to case; an absent attribute reads as "".
  String getAttr(String name);

  // A name ending in '#' appends one more value; otherwise the value replaces the attribute.
  void setAttr(String name, String value);

  int getAttrCount(String name);

  // Copies every attribute of the other item over this one, keeping the attributes it lacks.
  void copyFrom(RSBItem other);
}
