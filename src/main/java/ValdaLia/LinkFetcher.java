/*
 * Parses a $links body without keeping a DOM and pushes one item for each scalar found under a uri
 * or url name. The parse callbacks share two fields: name, the element or member being read, and
 * error, the first push failure. process throws error after the parse.
 */
package ValdaLia;

import java.nio.charset.StandardCharsets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;

/**
 * Reads a $links response and pushes one item per link, its URL as id: the uri elements of XML,
 * or the "uri" (verbose) and "url" members of JSON.
 */
public class LinkFetcher implements XmlEventHandler, JsonEventHandler {
  private RSBContext context;
  private String name = "";
  private Exception error;

  public LinkFetcher(RSBContext context) {
    this.context = context;
  }

  public void process(String body) throws RSBException {
    // A body that starts with { once trimmed is read as JSON; any other body goes to the XML
    // parser.
    if (body.trim().startsWith("{")) {
      JsonDocument json = new JsonDocument();
      json.setHandler(this);
      json.setBuildDom(false);
      json.parse(body);
    } else {
      XmlDocument xml = new XmlDocument();
      xml.setHandler(this);
      xml.setBuildDom(false);
      xml.parse(body);
    }
    // An RSBException is rethrown as it is; any other failure is wrapped with code 500 and its
    // message.
    if (error instanceof RSBException)
      throw (RSBException) error;
    if (error != null)
      throw new RSBException("500", FormatterContext.getErrorMessage(error));
  }

  public void onStartElement(String nsUri, String localName, String qName, boolean isEmpty) {
    name = localName;
  }

  public void onEndElement(String nsUri, String localName, String qName, boolean isEmpty) {
    name = "";
  }

  public void onStartMember(String key) {
    name = key;
  }

  public void onEndMember(String key) {
    name = "";
  }

  public void onBinaryValue(byte[] data) {
    String value = new String(data, StandardCharsets.UTF_8);
    // A quoted token is a JSON string and loses its quotes and escapes; any other text goes
    // through decodeXml.
    if (value.startsWith("\""))
      value = FormatterContext.unescapeJson(value.substring(1, value.length() - 1));
    else
      value = FormatterContext.decodeXml(value);
    try {
      // After the first failure nothing more is pushed, so one stored exception reaches process
      // instead of being thrown inside the parser.
      if (error == null && (name.equals("uri") || name.equals("url"))) {
        context.setOutput("id", value);
        context.pushItem();
      }
    } catch (Exception e) {
      error = e;
    }
  }
}
