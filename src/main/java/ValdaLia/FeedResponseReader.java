package ValdaLia;

import java.nio.charset.StandardCharsets;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;

/**
 * Reads a service document and pushes one item per entry: name, href (made absolute with
 * serviceUrl), kind (EntitySet, Singleton, FunctionImport or ServiceDocument) and, for an entity
 * set, entityset. Atom/XML collections, v4 JSON "value" lists and verbose JSON "EntitySets" are
 * read.
 */
public class FeedResponseReader implements XmlEventHandler, JsonEventHandler {
  public String serviceUrl = "";
  private RSBContext context;
  private XmlDocument xml = new XmlDocument();
  private String path = "";
  private String name = "";
  private String href = "";
  private String kind = "";
  private String entryPath = "";
  private String text = "";
  private Exception error;

  public FeedResponseReader(RSBContext context) {
    this.context = context;
  }

  public void parse(String body, String contentType) throws RSBException {
    if (!FormatterContext.isNullOrEmpty(contentType) && contentType.toLowerCase().contains("json")) {
      JsonDocument json = new JsonDocument();
      json.setHandler(this);
      json.setBuildDom(false);
      json.parse(body);
    } else {
      xml.setHandler(this);
      xml.setBuildDom(false);
      xml.parse(body);
    }
    if (error instanceof RSBException)
      throw (RSBException) error;
    if (error != null)
      throw new RSBException("500", FormatterContext.getErrorMessage(error));
  }

  public void onStartElement(String nsUri, String localName, String qName, boolean isEmpty) {
    path += "/" + localName;
    text = "";
    if (localName.equals("collection") || localName.equals("singleton") || localName.equals("function-import")
        || localName.equals("service-document")) {
      entryPath = path;
      href = FormatterContext.decodeXml(xml.getAttribute("href"));
      name = href;
      kind = localName.equals("collection") ? "EntitySet" : localName.equals("singleton") ? "Singleton"
          : localName.equals("function-import") ? "FunctionImport" : "ServiceDocument";
    }
  }

  public void onEndElement(String nsUri, String localName, String qName, boolean isEmpty) {
    if (path.equals(entryPath + "/title"))
      name = FormatterContext.decodeXml(text);
    else if (path.equals(entryPath))
      push();
    path = path.substring(0, path.lastIndexOf('/'));
  }

  public void onBinaryValue(byte[] data) {
    String value = new String(data, StandardCharsets.UTF_8);
    if (path.startsWith("/json")) {
      value = FormatterContext.unescapeJson(value);
      if (value.startsWith("\""))
        value = value.substring(1, value.length() - 1);
      if (path.equals("/json/d/EntitySets/")) {
        name = href = value;
        kind = "EntitySet";
      } else if (path.endsWith("/value//name")) {
        name = value;
      } else if (path.endsWith("/value//url")) {
        href = value;
      } else if (path.endsWith("/value//kind")) {
        kind = value;
      }
    } else {
      text += value;
    }
  }

  public void onStartMember(String key) {
    path += "/" + key;
  }

  public void onEndMember(String key) {
    if (path.equals("/json/d/EntitySets/") || path.equals("/json/value/")) {
      if (kind.equals(""))
        kind = "EntitySet";
      push();
    }
    path = path.substring(0, path.lastIndexOf('/'));
  }

  private void push() {
    try {
      if (error == null) {
        context.setOutput("name", name);
        context.setOutput("href", href.toLowerCase().startsWith("http") ? href : serviceUrl + href);
        context.setOutput("kind", kind);
        if (kind.equals("EntitySet"))
          context.setOutput("entityset", name);
        context.pushItem();
      }
    } catch (Exception e) {
      error = e;
    }
    name = href = kind = entryPath = "";
  }
}
