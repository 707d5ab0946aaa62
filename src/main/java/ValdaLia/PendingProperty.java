package ValdaLia;

/**
 * A property whose complex type was not yet declared when it was read.
 */
class PendingProperty {
  int entityTypeIndex;
  int propertyIndex;
  String typeName = "";
}
