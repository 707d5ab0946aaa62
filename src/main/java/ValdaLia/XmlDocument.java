package ValdaLia;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import belvomex.odata.RSBException;

/**
 * An XML document read with SAX. parse passes the events to the handler; with the DOM kept (load,
 * or setBuildDom(true)) setXPath selects an element by a path of local names, such as
 * "/error/message", which also matches m:error/m:message. Prefixes are not resolved: names are
 * taken as written. Text and attribute values are handed out still entity-encoded.
 */
public class XmlDocument {
  private XmlEventHandler handler;
  private boolean buildDom = true;
  private boolean validate;
  private Element root;
  /** The element whose attributes are offered: the one starting or ending, or the selected one. */
  private Element current;

  private static class Element {
    String name;
    Vector names = new Vector();
    Vector values = new Vector();
    StringBuilder text = new StringBuilder();
    Vector children = new Vector();
  }

  public void setHandler(XmlEventHandler handler) {
    this.handler = handler;
  }

  public void setBuildDom(boolean buildDom) {
    this.buildDom = buildDom;
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  /** Settings such as "ResolveXPathOnSet=true": setXPath always resolves at once, so none applies. */
  public void config(String setting) {
  }

  public void load(String xml) throws RSBException {
    buildDom = true;
    parse(xml);
  }

  public void parse(String xml) throws RSBException {
    root = null;
    current = null;
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(validate);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml.stripLeading())), new Reader());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RSBException("xml", FormatterContext.getErrorMessage(e));
    }
  }

  private class Reader extends DefaultHandler {
    private Stack open = new Stack();
    private StringBuilder text = new StringBuilder();

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      flushText();
      Element e = new Element();
      e.name = qName;
      for (int i = 0; i < attributes.getLength(); i++) {
        e.names.add(attributes.getQName(i));
        e.values.add(FormatterContext.encodeXml(attributes.getValue(i)));
      }
      if (root == null)
        root = e;
      else if (buildDom)
        ((Element) open.peek()).children.add(e);
      open.push(e);
      current = e;
      if (handler != null)
        handler.onStartElement("", localName(qName), qName, false);
    }

    public void endElement(String uri, String localName, String qName) {
      flushText();
      current = (Element) open.pop();
      if (handler != null)
        handler.onEndElement("", localName(qName), qName, false);
    }

    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    /** Hands on the text gathered since the last tag, unless it is only whitespace. */
    private void flushText() {
      if (text.toString().trim().length() > 0) {
        String raw = FormatterContext.encodeXml(text.toString());
        ((Element) open.peek()).text.append(raw);
        if (handler != null)
          handler.onBinaryValue(raw.getBytes(StandardCharsets.UTF_8));
      }
      text.setLength(0);
    }
  }

  private static String localName(String name) {
    return name.substring(name.indexOf(':') + 1);
  }

  /** The value of the attribute with this local name, or "". */
  public String getAttribute(String name) {
    for (int i = 0; current != null && i < current.names.size(); i++)
      if (localName((String) current.names.get(i)).equals(name))
        return (String) current.values.get(i);
    return "";
  }

  public int getAttrCount() {
    return current == null ? 0 : current.names.size();
  }

  public String getAttrName(int index) {
    return (String) current.names.get(index);
  }

  public String getAttrValue(int index) {
    return (String) current.values.get(index);
  }

  public boolean hasXPath(String path) {
    return find(path) != null;
  }

  public void setXPath(String path) throws RSBException {
    Element e = find(path);
    if (e == null)
      throw new RSBException("xml", "The path " + path + " was not found.");
    current = e;
  }

  /** The text of the selected element. */
  public String getXText() {
    return current == null ? "" : current.text.toString();
  }

  private Element find(String path) {
    String[] steps = FormatterContext.split(path.substring(1), "/");
    if (root == null || !localName(root.name).equals(steps[0]))
      return null;
    return find(root, steps, 1);
  }

  private Element find(Element e, String[] steps, int step) {
    if (step == steps.length)
      return e;
    for (int i = 0; i < e.children.size(); i++) {
      Element child = (Element) e.children.get(i);
      if (localName(child.name).equals(steps[step])) {
        Element found = find(child, steps, step + 1);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** The number of child elements of the selected element. */
  public int getXChildCount() {
    return current == null ? 0 : current.children.size();
  }

  /** Selects the selected element's child at this 0-based position. */
  public void setXChild(int index) {
    current = (Element) current.children.get(index);
  }

  /** The name of the selected element, as written. */
  public String getXName() {
    return current == null ? "" : current.name;
  }
}
