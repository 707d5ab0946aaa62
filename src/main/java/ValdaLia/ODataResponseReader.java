/*
 * Parses an OData response, XML or JSON, into context items, one per entry. read picks the format
 * from the content type and reads the tablehref, keynames, keytypes and expand inputs, then the
 * chosen parser calls back onStartElement/onEndElement or onStartMember/onEndMember for structure
 * and onBinaryValue for text. currentPath tracks nesting as a slash-joined string; entryPath and
 * propertiesPath mark where entries and their properties sit, and valueBuffer collects each value
 * until finishProperty or addItemAttribute stores it. Expanded or inline content is rebuilt as raw
 * text in inlineBuffer and stored as one Inline attribute. Failures are recorded in exception
 * instead of thrown, and read rethrows them once parsing ends.
 */
package ValdaLia;

import java.util.Date;
import java.util.Vector;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;

/**
 * Receives parse events from either the XML or the JSON reader and turns each entry into an item.
 * State lives in fields that read does not reset. Entries are collected in items and pushed to
 * the context only after the whole response parsed without error.
 */
public class ODataResponseReader extends ODataClient implements XmlEventHandler, JsonEventHandler {   
    /**
     * Both parsers exist from the start; read registers this object as the handler of only the one
     * that matches the content type.
     */
    XmlDocument xmlReader = new XmlDocument();
    JsonDocument jsonReader = new JsonDocument();
    
    /**
     * Holds "XML" or "JSON" once read has run; onBinaryValue branches on it.
     */
    private String responseFormat = "";
    /**
     * Text of the value now being read. It is cleared at each element or member start unless a
     * collection is open, so collection items can accumulate in it.
     */
    private String valueBuffer = "";
    /**
     * Path of the current entry container. In XML, the property handling in onStartElement is
     * skipped until it is set.
     */
    private String entryPath = "";
    /**
     * Example: the XML path "/feed/entry/content" gains a segment at each start and loses its last
     * one at each end.
     */
    private String currentPath = "";
    /**
     * In XML it is assigned only while still empty, so it keeps the first properties element
     * found. In JSON it is reassigned for each entry.
     */
    private String propertiesPath = "";
    private String edmType = "";
    private String inlineName = "";
    /**
     * null attribute of the latest XML start element; finishProperty stores nothing when it reads
     * "true".
     */
    private String nullFlag = "";
    private String lastKey = "";
    /**
     * Built as tableHref "(" key "=" value, with later keys joined by ","; the closing ")" is
     * added just before a JSON entry is flushed.
     */
    private String keyPredicate = "";    
    private String tableHref = "";
    private String errorMessage = "";
    /**
     * Filled only on the JSON path. It holds the expand names with their parenthesized options
     * removed.
     */
    private String[] expandNames;
    /**
     * Non-empty while a primitive collection is open; it holds the path at which that collection
     * started.
     */
    private String collectionPath = "";
    private StringBuffer inlineBuffer = new StringBuffer();
    private Exception exception = null;
    private boolean inProperties = false;
    private boolean entryPending = false;
    private boolean inInline = false;    
    private boolean valueExpected = false;
    /**
     * -1 means no count was seen; read adds odata:count to items only when it is 0 or more.
     */
    private int totalCount = -1;
    /**
     * Keys of the open nested objects inside inline JSON, innermost last; onEndMember pops one
     * when its key ends.
     */
    private Vector keyStack = new Vector();
    /**
     * keyNames and keyTypes are parallel: the type of keyNames[i] is keyTypes[i]. They are filled
     * only when both input lists have the same length.
     */
    private Vector keyNames = new Vector();
    private Vector keyTypes = new Vector();
    /**
     * Property names declared by a "#Collection(...)" type; setEdmType adds them while parsing.
     */
    private Vector collectionNames = new Vector();
        
    /**
     * When either this or collapseRoot is set, the JSON root object itself is treated as the
     * entry: entryPath becomes "/" and propertiesPath becomes "/json".
     */
    public boolean stripPrefix = false;
    public boolean collapseRoot = false;
    /**
     * "json" gives collections as JSON arrays; any other value gives an XML wrapper with m:element
     * children. read defaults it from the response format when empty.
     */
    public String outputFormat = "";
    
    private Vector<RSBItem> items = new Vector<>();
    /**
     * The item being filled. flushItem adds it to items and replaces it with a new one.
     */
    private RSBItem currentItem = null;
    
    public ODataResponseReader(RSBContext c) throws RSBException{
      context = c;
      // Created at once, so attributes met before the first entry, such as meta:nextpage, go into
      // the first item.
      currentItem = context.createItem();
    }
    
    public void read(String response, String cType) throws RSBException {
      // Example: a tablehref of "Products/" becomes "Products", so a key predicate reads
      // "Products(ID=1)" and not "Products/(ID=1)".
      tableHref = context.getInput("tablehref");
      if (!FormatterContext.isNullOrEmpty(tableHref) && tableHref.endsWith("/"))
        tableHref = tableHref.substring(0,tableHref.length()-1);
      
      // A content type counts as JSON when it contains "json" in any case, such as
      // "application/json;odata=verbose"; an empty or null type selects XML.
      if (!FormatterContext.isNullOrEmpty(cType) && cType.toLowerCase().contains("json"))
        responseFormat = "JSON";
      else
        responseFormat = "XML";

      if (responseFormat.toUpperCase().equals("XML")) {
        if (outputFormat.equals(""))
          outputFormat = "xml";
        xmlReader.setHandler(this);
        xmlReader.setBuildDom(false);
        xmlReader.setValidate(false);
        xmlReader.parse(response);  
        // The last entry has no later entry start to flush it, so it is flushed here once parsing
        // ends.
        if (entryPending)
          flushItem();

      // Error text collected from the error element wins over the recorded exception. An
      // RSBException is rethrown as it is; any other exception is wrapped with code 500.
      if (exception != null) {
          if (!FormatterContext.isNullOrEmpty(errorMessage))
            throw new RSBException("500", errorMessage);
          if (exception instanceof RSBException)
            throw (RSBException)exception;
          else
            throw new RSBException("500", FormatterContext.getErrorMessage(exception));
        }
        
      } else if (responseFormat.equals("JSON")) {
        if (outputFormat.equals(""))
          outputFormat = "json";
        // Both inputs are comma lists. When their counts differ, no key names are loaded, and
        // finishProperty then builds no key predicate.
        if (!FormatterContext.isNullOrEmpty(context.getInput("keynames"))) {
          String[] names = FormatterContext.split(context.getInput("keynames"),",");
          String[] types = FormatterContext.split(context.getInput("keytypes"),",");
          if (names.length == types.length) 
            for (int i = 0; i < names.length; i++) { 
              keyNames.add(names[i]);
              keyTypes.add(types[i]);
            }
        }
        if (!FormatterContext.isNullOrEmpty(context.getInput("expand"))) {
          String s = context.getInput("expand");
          // remove the parenthesized options of each expanded name, innermost first
          while (s.indexOf("(") > 0) {
            int open = s.lastIndexOf("(");
            int close = s.indexOf(")",open);
            String before = s.substring(0,open);
            String after = "";
            // When no ")" follows the last "(" (close is -1), or the ")" is the last character,
            // after stays empty and everything from "(" onward is dropped.
            if (close > open && close < s.length() - 1)
              after = s.substring(close+1,s.length());
            s = before + after;
          }  

          expandNames = FormatterContext.split(s,",");
        } else {
          expandNames = new String[0];
        }
        
        jsonReader.setHandler(this);
        jsonReader.setBuildDom(false);
        jsonReader.parse(response);  
        
        // The final JSON entry gets its id the same way as entries flushed in onStartMember: the
        // open key predicate is closed with ")" and stored as entry:id.
        if (entryPending) {
          if (!FormatterContext.isNullOrEmpty(keyPredicate)) {
            keyPredicate = keyPredicate + ")";
            addItemAttribute("entry","id",keyPredicate);
            keyPredicate = "";
          }          
          flushItem();
        }  
  
        if (exception != null) {
          if (!FormatterContext.isNullOrEmpty(errorMessage))
            throw new RSBException("500", errorMessage);
          if (exception instanceof RSBException)
            throw (RSBException)exception;
          else
            throw new RSBException("500", FormatterContext.getErrorMessage(exception));
        }

      } else {
        throw new RSBException("500","Formats other than XML, Atom, or JSON are not supported at this time.");
      }
      
      // Items reach the context only here, after any recorded error has been thrown, so a failed
      // parse pushes no item. Each stored item is copied into the context's output item before it
      // is pushed.
      for (int i=0; i < items.size(); i++) {
        RSBItem item = context.getOutputItem();        
        item.copyFrom(items.elementAt(i));
        if (totalCount >= 0)
          item.setAttr("odata:count",totalCount + "");
        context.pushItem();       
      }
    }
    
    public void httpGet(String url) {
    }
        
    public void onEndDocument(String doc)  {
    }
    
    public void onSimpleValue(int type, String val)  {
    }
    
    public void onArrayValue(String name, String[] vals)  {
    }
    
    public void encodeValue(String type) {
    }
    
    public void onComment(String comment) {
    }    

    public void onProcessingInstruction(String pi) {
    }
    
    public void onDeclaration(String decl, String data) {
    }

    public void extractError(String type, String error) {
    }         
         
    /**
     * Inside properties the namespace prefix is dropped from each segment. Example: d:Name under
     * m:properties extends the path with "/Name", which matches what currentKey and
     * collectionNames expect.
     */
    public void onStartElement(String nsUri, String localName, String qName, boolean isEmpty) {
      if (inProperties)
          currentPath = currentPath + "/" + stripNamespace(qName); 
      else
          currentPath = currentPath + "/" + qName;   
      
      // The error root only marks the failure here; onBinaryValue then collects the message text,
      // which it reads only while exception is set.
      if ((currentPath.equals("/json/odata.error") || currentPath.equals("/json/error") || currentPath.equals("/error")) && exception == null)
          exception = new Exception();        
         
      // Inside a collection the buffer is kept, so each m:element child appends to the wrapper
      // begun when the collection started.
      if (collectionPath.equals(""))
         valueBuffer = "";
      
      // The rel="next" link of a feed becomes meta:nextpage on the current item, with its href
      // XML-decoded.
      if (currentPath.equals("/feed/link") && xmlReader.getAttribute("rel").equals("next") && !FormatterContext.isNullOrEmpty(xmlReader.getAttribute("href"))) {
         addItemAttribute("meta","nextpage", FormatterContext.decodeXml(xmlReader.getAttribute("href"))); //decode
      } else if (currentPath.equals("/feed/entry") || currentPath.equals("/entry") ||        
                 currentPath.equals("/m:inline/feed/entry") || currentPath.equals("/m:inline/entry")) {
          
         entryPath = currentPath; 
         
         // Starting a new entry flushes the one that ended before it, so each entry's attributes
         // stay in its own item.
         if (entryPending) {
           flushItem();           
           entryPending = false;
         }
         
         addItemAttribute("entry","entry@etag",FormatterContext.decodeXml(xmlReader.getAttribute("etag")));
      }      
      
      if (!FormatterContext.isNullOrEmpty(entryPath)) {        
        // The link title names the expanded navigation property. Entering its m:inline child
        // starts copying raw XML into inlineBuffer, beginning with that m:inline tag.
        if (currentPath.equals(entryPath + "/link")) {
          inlineName = xmlReader.getAttribute("title");         
        } else if (currentPath.equals(entryPath + "/link/m:inline")) {
          inInline = true;          
        }    
            
        if (inInline)
           writeInlineStart(qName);
        
        if (propertiesPath.equals("") && 
           (currentPath.equals(entryPath + "/content/m:properties") || 
            currentPath.equals(entryPath + "/m:properties")))           
           propertiesPath = currentPath;
        
        // A child of properties takes its Edm type from its type attribute, or Edm.String when
        // there is none. setEdmType runs before the collection check below, so a
        // "#Collection(...)" type is registered in time for this same element.
        if (currentPath.equals(propertiesPath))
           inProperties = true;  
        else if (inProperties && !qName.equals("m:properties")) {
           if (!FormatterContext.isNullOrEmpty(xmlReader.getAttribute("type")))
             setEdmType(qName,xmlReader.getAttribute("type"));
           else 
             edmType = "Edm.String";
        }  
          
        // Example: a Tags element of type "Collection(Edm.String)" opens "<d:Tags
        // m:type=\"#Collection(Edm.String)\">" for XML output, or "[" for JSON output.
        if (collectionNames.contains(qName)) {
          collectionPath = currentPath;   
          if (outputFormat.equals("json"))           
            valueBuffer = valueBuffer + "[";
          else 
            valueBuffer = valueBuffer + "<d:" + stripNamespace(qName) + " m:type=\"#Collection(" + edmType + ")\">\r\n";
        }          
      }   
      
      // Read last, so it describes this element when its end event calls finishProperty.
      nullFlag = xmlReader.getAttribute("null");               
    }
        
    public void onEndElement(String nsUri, String localName, String qName, boolean isEmpty) {
      if (inProperties && !qName.equals("m:properties")) {        
        // Reaching the end of the collection's own element closes the collection. finishProperty
        // is passed the element name because currentKey may point at a child.
        if (!FormatterContext.isNullOrEmpty(collectionPath) && currentPath.equals(collectionPath)) {
          //A collection of primitives has just ended.
          collectionPath = "";
          finishProperty(qName);        
        }
        else if (!hasNullValue(xmlReader) && collectionPath.equals(""))
          closePendingProperty();       
      }
      
      // Drops the last segment, such as "/feed/entry/title" to "/feed/entry".
      currentPath  = currentPath.substring(0, currentPath.lastIndexOf("/"));
      
      // After the pop, a path equal to an entry means qName was a direct child of the entry. m:count
      // text must parse as an int, otherwise NumberFormatException is thrown. A closed entry is
      // only marked pending and is flushed at the next entry start or after parsing.
      if (currentPath.equals("/feed/entry") || currentPath.equals("/entry") ||
          currentPath.equals("/m:inline/feed/entry") || currentPath.equals("/m:inline/entry")) 
        addItemAttribute("entry",qName,valueBuffer);
      else if (qName.toLowerCase().equals("m:count"))
        totalCount = Integer.parseInt(valueBuffer);
      else if ((currentPath.equals("/feed") || currentPath.equals("") ||
               currentPath.equals("/m:inline/feed") || currentPath.equals("/m:inline")) && qName.equals("entry"))
        entryPending = true;
     
      // Leaving m:properties stops namespace stripping and property handling for later siblings of
      // the entry.
      if (inProperties && qName.equals("m:properties")) 
        inProperties = false;
      
      // Each closing tag is mirrored into inlineBuffer. When m:inline itself closes, the whole
      // fragment is stored as odata:Inline plus the link title, and inline state is reset for the
      // next link.
      if (inInline) {
        inlineBuffer.append("</" + qName + ">");
        if (qName.equals("m:inline")) {
          addItemAttribute("","Inline" + stripNamespace(inlineName),inlineBuffer.toString());
          inlineName = "";
          inlineBuffer.setLength(0);
          inInline = false;
        }
      }       
    }

    public void onError(int line, String s1) {

    }

    public void onNumber(String s1, int i1, String s2) {

    }

    public void onWarning(int i1, String s1) {

    }
        
    public void httpPost(String url, String data) {
    }
    
    public void onBooleanArray(String call, boolean[] value) {
    }
    
    public void onNamespace(String pfx, String nsu, String pi, String type, String val, boolean b) {
    
    }    
    
    public void onIntValue(String type, int val, String s) {
    
    }    
      
    // Start of a JSON member with the given key
    public void onStartMember(String key) {
      // A key containing "/" would look like extra path segments, so "a/b" is stored as "a_b".
      if (key.indexOf('/') == -1)
         currentPath = currentPath + "/" + key;
      else 
         currentPath = currentPath + "/" + key.replace('/','_');      
      
      if ((currentPath.equals("/json/odata.error") || currentPath.equals("/json/error")) && exception == null)
        exception = new Exception(); 
      
      // Collection members keep the buffer so their array items can be appended to it.
      String ck = currentKey();
      
      if (!collectionNames.contains(ck))
        valueBuffer = "";
      
      // The three standard JSON containers that hold entries. Members with an empty key directly
      // beneath them are treated as entry starts.
      if (currentPath.equals("/json/d/results") ||
          currentPath.equals("/json/d") ||
          currentPath.equals("/json/value")) {                  
        entryPath = currentPath;          
        
      } else if ((stripPrefix || collapseRoot) && currentPath.equals("/json") && entryPath.length() < currentPath.length()) {
          entryPath = "/";
          propertiesPath = "/json";
      } else if (!entryPath.equals("") && currentPath.lastIndexOf("/") == entryPath.length()) {
        if ((stripPrefix || collapseRoot) && currentPath.startsWith(entryPath))
           propertiesPath = entryPath;
        else
           propertiesPath = currentPath;
        
        // An empty-key member starting while an entry is pending means a new array element has
        // begun, so the previous entry is given its id and flushed.
        if (entryPending && key.equals("")) {
          if (!FormatterContext.isNullOrEmpty(keyPredicate)) {
            keyPredicate = keyPredicate + ")";
            addItemAttribute("entry","id",keyPredicate);
            keyPredicate = "";
          }          
          flushItem();
          entryPending = false;
        }
           
      } else if (collectionNames.contains(key) && collectionPath.equals("")) {
          collectionPath = currentPath;
          if (outputFormat.equals("json"))
            valueBuffer = valueBuffer + "[";
          else
            valueBuffer = valueBuffer + "<d:" + key + " m:type=\"#Collection(" + edmType + ")\">\r\n";
      } else if (currentPath.equals(propertiesPath + "/" + key) && !FormatterContext.isNullOrEmpty(key)) {
        // A direct property named in the expand list starts an inline buffer that opens as an
        // array under "d"; the first nested key may change that opening below.
        if (isExpandedName(key)) {
          inlineBuffer.append("{\r\n\"d\" : [\r\n");
          inInline = true;
          this.inlineName = key;
        }
      } else if (inInline) {        
        // Inside inline content, an empty key is an array element, so a new object begins.
        if (key.equals("")) {
          inlineBuffer.append("{\r\n")  ;  
          valueExpected = false; 
        }          
        else if (!FormatterContext.isNullOrEmpty(lastKey) && valueExpected) {
          inlineBuffer.append("{\r\n\"" + key + "\": ") ;
          keyStack.insertElementAt(lastKey,keyStack.size());
          lastKey = key;
        } else {
          // The buffer still holds exactly its 12-character opening here. A first key named
          // "results" turns it into a results-wrapped array; any other first key means a single
          // object, so "[" becomes "{".
          if (key.equals("results") && inlineBuffer.toString().equals("{\r\n\"d\" : [\r\n")) {
            inlineBuffer.setLength(0);
            inlineBuffer.append("{\r\n\"d\" : { \"results\": [\r\n");
          }
          else {
            if (inlineBuffer.length() == 12 && inlineBuffer.toString().equals("{\r\n\"d\" : [\r\n")) {
              inlineBuffer.setLength(0);
              inlineBuffer.append("{\r\n\"d\" : {\r\n");
            }
              
            inlineBuffer.append("\"" + key + "\": ") ;            
          }
            
          lastKey = key;
          valueExpected = true;  
        }                      
      } 
    }
                
    // End of a JSON member with the given key
    public void onEndMember(String key) {
      // The value of the member that is ending has arrived, so the next key is a sibling and not a
      // nested object.
      valueExpected = false;        
      String ck = currentKey();
      
      // Collection buffers are left as they are, since they hold arrays or XML and not one quoted
      // value.
      if (!FormatterContext.isNullOrEmpty(valueBuffer) && !collectionNames.contains(ck))
        valueBuffer = unquote(valueBuffer);
      
      if (currentPath.equals("/json/d/__next") ||
          currentPath.equals("/json/odata.nextLink") ||
          currentPath.equals("/json/@odata.nextLink")) {           
         // A relative next link is made absolute with serviceUrl.
         if (!valueBuffer.toLowerCase().startsWith("http"))
            valueBuffer = serviceUrl + valueBuffer;
         addItemAttribute("meta","nextpage",valueBuffer);
      }
      else if (currentPath.equals("/json/d/__count") ||
               currentPath.equals("/json/@odata.count")) {        
         // Integer.parseInt throws on a non-integer count; the exception is not caught here and
         // leaves this handler.
         totalCount = Integer.parseInt(valueBuffer);
      }
      
      if (currentPath.equals(propertiesPath + "/" + "__metadata/uri") ||
          currentPath.equals(propertiesPath + "/" + "__metadata/id") ||
          currentPath.equals(propertiesPath + "/@odata.id")) {

          // The id is added only when hasEntryId finds no entry:id on the context's output item.
          if (hasEntryId() == false)
            addItemAttribute("entry","id",valueBuffer);
      } else if (currentPath.equals(propertiesPath + "/" + "__metadata/etag") ||
                 currentPath.equals("/json/d/@odata.etag") ||
                 currentPath.equals(propertiesPath + "/@odata.etag")) {                
          addItemAttribute("entry","entry@etag",valueBuffer);
      } else if (!propertiesPath.equals("") && !key.equals("") && currentPath.substring(0,currentPath.lastIndexOf("/")).startsWith(propertiesPath) &&       
          !FormatterContext.isNullOrEmpty(valueBuffer) && !valueBuffer.equals("null") && !valueBuffer.equals("[]") && !key.endsWith("@odata.type")) {
        closePendingProperty();
        entryPending = true;
      }         
      
      //inline content
      if (inInline) {
         // A trailing "," means the member just written was the last one, so the comma is swapped
         // for a line break before the closing brace.
         if (inlineBuffer.length() == inlineBuffer.lastIndexOf(",") + 1) {
           inlineBuffer.setLength(inlineBuffer.length()-1);
           inlineBuffer.append("\r\n");
         }            
         
          // An empty key ends an array element object, and a key equal to the top of keyStack ends
          // a nested object; both close with "},".
          if (key.equals(""))
            inlineBuffer.append("},");
          else if (keyStack.size() > 0 && key.equals(keyStack.lastElement())) {
            keyStack.removeElementAt(keyStack.size()-1);
            inlineBuffer.append("},");
          }
          else if (key.equals(inlineName) && currentPath.equals(propertiesPath + "/" + inlineName)) {
            
            // Closing must match the opening form chosen in onStartMember: results array, plain
            // array, or single object.
            if (inlineBuffer.toString().startsWith("{\r\n\"d\" : { \"results\": [\r\n")) {
              inlineBuffer.append("]\r\n}"); //close results collection
              inlineBuffer.append("\r\n}"); //close d                
            } else if (inlineBuffer.toString().startsWith("{\r\n\"d\" : [\r\n")) {
              inlineBuffer.append("]\r\n}"); //close d     
            } else
              inlineBuffer.append("}\r\n}"); //close d     
            
            // The inline JSON is stored as odata:Inline plus the property name. Resetting the
            // buffer and flag lets a later expanded property start fresh.
            addItemAttribute("","Inline" + inlineName,inlineBuffer.toString());
            inlineName = "";
            inlineBuffer.setLength(0);
            inInline = false;
        } else 
          inlineBuffer.append(",");
      } 
      
      // Leaving the collection's path, or ending a key that equals currentKey, closes any open
      // collection and clears the value for the next member.
      if ((!collectionNames.contains(ck) && currentPath.equals(collectionPath)) || key.equals(ck)) {
        valueBuffer = "";
        collectionPath = "";
      }
      
      // Pops one segment, the reverse of onStartMember, so start and end events must stay
      // balanced.
      currentPath  = currentPath.substring(0, currentPath.lastIndexOf("/"));      
    }
    
    public void onBinaryValue(byte[] data) {
       // Any failure while handling a value is recorded in exception and rethrown by read
       // after parsing.
       try {
         if (exception == null) {  
           // Inline content is copied as decoded text, so the stored fragment keeps the response's
           // own formatting and quoting.
           if (inInline)
             inlineBuffer.append(FormatterContext.decodeBytes(data,charset));  
           else if (valueBuffer != null) {
           
             if (responseFormat.equals("JSON")) {
                String key = currentKey();
                if (collectionNames.contains(key)) {
                  String encodedValue = FormatterContext.decodeBytes(data,charset);
                  
                  // JSON null items are skipped. Example: values 1 and 2 build "[" then "[1" then
                  // "[1,2"; the "]" is added by finishProperty.
                  if (!encodedValue.equals("null")) {
                    if (outputFormat.equals("json")) {
                      if (valueBuffer.length() > 1)
                        valueBuffer = valueBuffer + ",";
                      valueBuffer = valueBuffer + encodedValue;
                    }
                    else {
                      String s = stripQuotes(FormatterContext.unescapeJson(encodedValue));
                      if (s.startsWith("/Date(") && s.endsWith(")/"))  
                        s = formatJsonDate(s);
                      valueBuffer = valueBuffer + "  <m:element>" + FormatterContext.encodeXml(s) + "</m:element>\r\n"; 
                    } 
                  }    
                } else { 
                  // Example: "\"/Date(0)/\"" is unescaped and unquoted to "/Date(0)/", and
                  // formatJsonDate then turns 0 milliseconds into a date string.
                  String encodedValue = stripQuotes(FormatterContext.unescapeJson(FormatterContext.decodeBytes(data,charset)));
                  
                  if (encodedValue.startsWith("/Date(") && encodedValue.endsWith(")/"))  
                    encodedValue = formatJsonDate(encodedValue);
                    
                  valueBuffer = valueBuffer + encodedValue;
                  
                  if (key.endsWith("@odata.type"))
                    setEdmType(key,encodedValue);
                }
                
             } else {                                                   
     
               if (!FormatterContext.isNullOrEmpty(collectionPath)) {           
                 // In XML the collection items are the element children, whose key ends in
                 // "_element", such as "Tags_element". Text of other nodes in the collection is
                 // ignored.
                 if (currentKey().endsWith("_element")) {
                   //Collection content   
                   if (outputFormat.equals("json")) {
                     String s = FormatterContext.decodeXml(FormatterContext.decodeBytes(data,charset));
                     if (valueBuffer.length() > 1)
                       valueBuffer = valueBuffer + ",";
                     valueBuffer = valueBuffer + (FormatterContext.jsonQuote(s));
                   }
                   else 
                     valueBuffer = valueBuffer + "  <m:element>" + FormatterContext.decodeBytes(data,charset) + "</m:element>\r\n";
                 }
               }
               else //content of a property
                 valueBuffer = valueBuffer + FormatterContext.decodeXml(FormatterContext.decodeBytes(data,charset)); 
             }                                            
           }                  
         } else if ((currentPath.equals("/json/odata.error/message/value") ||
                     currentPath.equals("/json/odata.error/innererror/value") ||
                     currentPath.equals("/json/error/message") ||
                     currentPath.equals("/json/error/innererror/value") ||
                     currentPath.equals("/json/odata.error/innererror/message") ||
                     currentPath.equals("/error/message") ||
                     currentPath.equals("/error/innererror/message")) &&
                     !FormatterContext.isNullOrEmpty(FormatterContext.decodeBytes(data,charset)))  {              
           if (responseFormat.equals("JSON")) {
              errorMessage = errorMessage + unquote(FormatterContext.unescapeJson(FormatterContext.decodeBytes(data,charset))) + "\r\n";
              exception = new Exception();  
           } else {
              errorMessage = errorMessage + FormatterContext.decodeXml(FormatterContext.decodeBytes(data,charset)) + "\r\n";
              exception = new Exception();
           }              
         }
       } catch (Exception ex) {
          // A failed conversion, such as a /Date value that is not a plain number, drops the
          // partial value and becomes the error that read throws.
          valueBuffer = "";
          exception = ex;
       }
    }
    
    // Private helper methods
    private void addItemAttribute(String path, String key, String value) {
      try {
        if (exception == null) {
          key = FormatterContext.normalizeName(stripNamespace(key));
          
          if (FormatterContext.isNullOrEmpty(path))
            path = "odata";
          
          currentItem.setAttr(path + ":" + key + "#",value);
        }
      } catch (Exception ex) {
         exception = ex;
      }
    }

    /**
     * Looks at the context's output item, not at currentItem. A failed lookup counts as no id.
     */
    private boolean hasEntryId() {
      boolean b = false;
      
      try {
        if (context.getOutputItem().getAttrCount("entry:id") > 0)
          b = true;
      } catch (Exception ex) {
        b = false;
      }
      
      return b;
    }
    
    /**
     * After an error the current item is not collected, so no later entry is either.
     */
    private void flushItem() {
      try {
        if (exception == null) {
          items.add(currentItem);
          currentItem = context.createItem();          
        }
      } catch (Exception ex) {
         exception = ex;
      }      
    }
    
    private void closePendingProperty() { finishProperty(""); }
    
    /**
     * Nothing is stored for a null-flagged or empty value, but valueBuffer is cleared at the end
     * in every case. An empty key means the key is found from the current path.
     */
    private void finishProperty(String key) {
      if (!nullFlag.toLowerCase().equals("true") && 
          !FormatterContext.isNullOrEmpty(valueBuffer)) {
      
         if (key.equals("")) 
           key = currentKey();
           
         String v = valueBuffer; 
         
         // An empty collection becomes null: "[" plus "]" gives "[]" in JSON, and in XML it is a
         // wrapper with no m:element inside.
         if (collectionNames.contains(key)) { //Array of primitives  
           if (outputFormat.equals("json")) {
             v = v + "]";
             if (v.equals("[]"))
               v = null; //remove empty collections when formatting JSON
           } 
           else {
            v = v + "</d:" + stripNamespace(key) + ">";
            if (v.indexOf("<m:element>") == -1)
               v = null;            
           }                     
         } else if (edmType.equals("Edm.DateTime") || edmType.equals("Edm.DateTimeOffset"))          
            try {
              // A failed DateTime conversion records an RSBException naming the property and raw
              // value. The unconverted value is still stored, but read later throws the recorded
              // error.
              v = formatDateTime(valueBuffer);
            } catch (Exception ex) { //conversion might not succeed
                 exception = new RSBException("datetime","Unable to determine the DateTime value of " + key + 
                                              ". The value returned was: " + valueBuffer);  
            }

         addItemAttribute("properties",key, v);
         
         edmType = "";      
         
         // For a key property, valueBuffer is rewritten as a URL literal after the value has been
         // stored. Example: an Edm.Int64 value gets an "l" suffix and an Edm.String value is
         // wrapped in single quotes. Types not listed are used unchanged.
         if (keyNames.contains(key)) {           
           String kt = (String)keyTypes.elementAt(keyNames.indexOf(key));           
           
           if (kt.equals("Edm.Int32") || kt.equals("Edm.Int16") || kt.equals("Edm.Boolean")) {
             // these key values are used as they are
           }
           else if (kt.equals("Edm.Int64"))
             valueBuffer = FormatterContext.urlEncode(valueBuffer) + "l";
           else if (kt.equals("Edm.Decimal"))
             valueBuffer = FormatterContext.urlEncode(valueBuffer) + "m";             
           else if (kt.equals("Edm.Double"))
             valueBuffer = FormatterContext.urlEncode(valueBuffer) + "d";
           else if (kt.equals("Edm.Single") || kt.equals("Edm.Float"))
             valueBuffer = FormatterContext.urlEncode(valueBuffer) + "f";
           else if (kt.equals("Edm.Binary"))
             valueBuffer = "X'" + FormatterContext.urlEncode(valueBuffer) + "'";
           else if (kt.equals("Edm.Guid"))
             valueBuffer = "guid'" + FormatterContext.urlEncode(valueBuffer) + "'";
           else if (kt.equals("Edm.DateTime"))   
             valueBuffer = "datetime'" + FormatterContext.urlEncode(valueBuffer) + "'";
           else if (kt.equals("Edm.Time"))
             valueBuffer = "time'" + FormatterContext.urlEncode(valueBuffer) + "'";
           else if (kt.equals("Edm.DateTimeOffset")) 
             valueBuffer = "datetimeoffset'" + FormatterContext.urlEncode(valueBuffer) + "'";
           else if (kt.startsWith("Edm.Geography"))
             valueBuffer = "geography'" + FormatterContext.urlEncode(valueBuffer) + "'";
           else if (kt.equals("Edm.String"))
             valueBuffer = "'" + FormatterContext.urlEncode(valueBuffer) + "'";
           
           // The first key starts the predicate from tableHref; each later key in the same entry
           // is joined with ",".
           if (keyPredicate.equals("")) {
             keyPredicate = tableHref;
             keyPredicate = keyPredicate + "(" + FormatterContext.urlEncode(key) + "=" + valueBuffer;
           } else {
             keyPredicate = keyPredicate + "," + FormatterContext.urlEncode(key) + "=" + valueBuffer;
           }           
         }
      }    
      
      valueBuffer = "";      
    } 
    
    
    /**
     * Rebuilds the start tag with every attribute as the reader reports it. Empty elements also
     * get a separate closing tag from onEndElement.
     */
    private void writeInlineStart(String s1) {
       inlineBuffer.append("<" + s1);        
       for (int i=0;i < xmlReader.getAttrCount();i++)
          inlineBuffer.append(" " + xmlReader.getAttrName(i) + "=\"" + xmlReader.getAttrValue(i) + "\"");        
       inlineBuffer.append(">");       
    }
    
    /**
     * Keeps only the text after the last colon, so "m:properties" gives "properties" and "a:b:c"
     * gives "c".
     */
    private String stripNamespace(String s1) {
        if (s1.indexOf(':') != -1)
            return s1.substring(s1.lastIndexOf(':') + 1);
        else
            return s1;
    }
    
    /**
     * Strips one pair of double quotes, and only when the value both starts and ends with one.
     */
    private String unquote(String s1) {
      if (s1.startsWith("\"") && s1.endsWith("\""))
        return s1.substring(1,s1.length()-1);
      else
        return s1;
    }
    
    /**
     * Compares names without regard to case.
     */
    private boolean isExpandedName(String name) {
      boolean b = false;
      name = name.toLowerCase();
      
      for (int i = 0; i < expandNames.length; i++) 
          if (expandNames[i].toLowerCase().equals(name)) {
             b = true;
             break;
          }
          
      return b;       
    }
    
    /**
     * The "/Date(" prefix and ")/" suffix are cut off, so "/Date(86400000)/" gives "86400000"
     * milliseconds since the epoch. A non-numeric body throws NumberFormatException, which
     * onBinaryValue catches.
     */
    private String formatJsonDate(String s1) {
      String pattern = "yyyy-MM-dd'T'HH:mm:sszzz";
          
      s1 = s1.substring(6,s1.length()-2);  
      Date d = new Date(Long.parseLong(s1));   
      return FormatterContext.formatDate(d, pattern);      
    } 
    
    private void setEdmType(String key, String value) {      
      if (value.indexOf("#Collection(") == 0) {
        value = value.substring(12,value.length()-1);
        
        if (key.indexOf("@") > 0)
          key = key.substring(0,key.indexOf("@"));
          
        if (!collectionNames.contains(key))  
          collectionNames.add(key);
      }
      
      if (value.indexOf(".") == -1)
        value = "Edm." + value;
        
      edmType = value;
    }
    
    /**
     * Key relative to propertiesPath, with "/" replaced by "_" and trailing "_" removed. Example:
     * under "/json/value/", the path "/json/value//Address/City" gives "Address_City" and "Tags/"
     * gives "Tags". Paths outside propertiesPath give "".
     */
    private String currentKey() {
      String ck = "";
        
      if (currentPath.startsWith(propertiesPath) && currentPath.length() > propertiesPath.length()) { 
        ck = currentPath.substring(propertiesPath.length() + 1);
        
        ck = FormatterContext.replace(ck,"/","_");
                
        while (ck.endsWith("_"))
          ck = ck.substring(0,ck.length()-1);
      }  
      
      return ck;
    }
}
