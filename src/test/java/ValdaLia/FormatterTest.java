/*
 * Tests two formatters through evaluate, which takes string arguments and either returns text or
 * throws RSBException with a code and a message. DateAdd takes a date part, an integer, a date and
 * an optional output pattern; pi takes no arguments. A last check parses each formatter's info
 * text as XML.
 */
package ValdaLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import belvomex.odata.RSBException;
import belvomex.odata.RSBFormatter;

public class FormatterTest {
  /**
   * Uses a new DateAddFormatter for each call, so no state carries over between cases.
   */
  private static String dateAdd(String... args) throws RSBException {
    return new DateAddFormatter().evaluate(args);
  }

  /**
   * Returns the thrown exception, or fails the test when evaluate returns normally; the last
   * return is never reached because fail throws.
   */
  private static RSBException dateAddError(String... args) {
    try {
      dateAdd(args);
    } catch (RSBException e) {
      return e;
    }
    fail("no error");
    return null;
  }

  @Test
  public void dateAddAddsToThePartGivenByNameOrAlias() throws Exception {
    // Adding a month to January 31 clamps to the last day of February in a leap year. Without a
    // pattern, the output keeps the input's form: a date stays a date, and a time keeps its offset
    // or Z.
    assertEquals("2024-02-29", dateAdd("month", "1", "2024-01-31"));
    assertEquals("2024-01-10T00:00:00", dateAdd("WK", "-3", "2024-01-31T00:00:00"));
    // Two quarters from 2024-01-31 give 2024-07-31, written with the fourth-argument pattern.
    assertEquals("2024/07/31", dateAdd("q", "2", "2024-01-31", "yyyy/MM/dd"));
    assertEquals("1500-01-01", dateAdd("day", "0", "1500-01-01", "yyyy-MM-dd"));
    assertEquals("2025-01-31", dateAdd("yy", "1", "2024-01-31"));
    assertEquals("2024-02-01", dateAdd("dy", "1", "2024-01-31"));
    assertEquals("2024-01-31T02:00:00+02:00", dateAdd("hh", "2", "2024-01-31T00:00:00+02:00"));
    assertEquals("2024-01-31T00:01:30Z", dateAdd("n", "1", "2024-01-31T00:00:30Z"));
    // An input with a space between date and time is accepted. The 1500 ms show up as a fractional
    // second in T form.
    assertEquals("2024-01-31T00:00:01.500", dateAdd("ms", "1500", "2024-01-31 00:00:00"));
    assertEquals("Microsecond is not yet supported.", dateAddError("mcs", "1", "2024-01-31").getMessage());
    // The message shows the unknown part in lower case.
    assertEquals("Invalid date part string [fortnight].", dateAddError("Fortnight", "1", "2024-01-31").getMessage());
  }

  @Test
  public void dateAddReportsBadArguments() {
    // The integer and the date are both bad here, but only the integer is reported.
    RSBException e = dateAddError("day", "x", "not a date");
    assertEquals("dateadd", e.getCode());
    assertEquals("You must provide an integer. Provided [x].", e.getMessage());
    assertEquals("The value is not a valid datetime. Provided [31/01/2024].", dateAddError("day", "1", "31/01/2024").getMessage());
    // Two arguments and five arguments give the same message.
    assertEquals("You must set one parameter.", dateAddError("day", "1").getMessage());
    assertEquals("You must set one parameter.", dateAddError("day", "1", "2024-01-31", "yyyy", "x").getMessage());
  }

  @Test
  public void piTakesNoArguments() throws Exception {
    assertEquals(String.valueOf(Math.PI), new PiFormatter().evaluate(new String[0]));
    try {
      new PiFormatter().evaluate(new String[] { "1" });
      fail("no error");
    } catch (RSBException e) {
      assertEquals("pi", e.getCode());
      assertEquals("No parameters are accepted.", e.getMessage());
    }
  }

  @Test
  public void descriptionsAreWellFormedXml() throws Exception {
    // parse throws on malformed XML, so the test passes only if every description is well formed.
    for (RSBFormatter formatter : new RSBFormatter[] { new DateAddFormatter(), new PiFormatter() })
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(formatter.info())));
  }
}
