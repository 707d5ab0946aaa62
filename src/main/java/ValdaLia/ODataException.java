package ValdaLia;

import belvomex.odata.RSBException;

/**
 * A failure of an OData request or of its inputs.
 */
public class ODataException extends RSBException {
  public ODataException(String message) {
    super("odata", message);
  }
}
