/*
 * A formatter that takes no arguments and returns pi as a decimal string, describing itself
 * through the info() metadata; any argument makes evaluate throw.
 */
package ValdaLia;

import belvomex.odata.RSBException;
import belvomex.odata.RSBFormatter;

public class PiFormatter extends AbstractFormatter implements RSBFormatter {
  public String info() {
    return
      "<rsb:info title='PI ( )' desc='Returns the constant value of pi.'>" +
        "<ns prefix='SqlMath'" +
        "        name='http://www.belvomex.com/formatters/string' />" +
        "<output desc='The constant value of pi.' xs:type='double'/>" +
      "</rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws RSBException {
    // A null array fails here with a NullPointerException, since its length is read.
    if (args.length != 0)
      throw Messages.createException("pi", "No parameters are accepted.", new Object[0]);

    return "3.141592653589793";
  }
}
