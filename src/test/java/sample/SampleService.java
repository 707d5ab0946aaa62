/*
 * Hosts an in-memory OData V2 service, built from annotated classes, on an embedded Jetty server,
 * for the tests and for manual runs through main. start seeds a fresh data source and builds one
 * service factory from it. It mounts that factory twice, open and behind basic authentication,
 * through a Servlet subclass that records each request into lastRequest before passing it on. Both
 * mounts share the factory and so the same data, while separate start calls get separate data
 * sets.
 */
package sample;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.odata2.annotation.processor.core.ListsProcessor;
import org.apache.olingo.odata2.annotation.processor.core.datasource.AnnotationInMemoryDs;
import org.apache.olingo.odata2.annotation.processor.core.datasource.AnnotationValueAccess;
import org.apache.olingo.odata2.annotation.processor.core.edm.AnnotationEdmProvider;
import org.apache.olingo.odata2.api.ODataService;
import org.apache.olingo.odata2.api.ODataServiceFactory;
import org.apache.olingo.odata2.api.annotation.edm.EdmComplexType;
import org.apache.olingo.odata2.api.annotation.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.annotation.edm.EdmEntityType;
import org.apache.olingo.odata2.api.annotation.edm.EdmKey;
import org.apache.olingo.odata2.api.annotation.edm.EdmNavigationProperty;
import org.apache.olingo.odata2.api.annotation.edm.EdmNavigationProperty.Multiplicity;
import org.apache.olingo.odata2.api.annotation.edm.EdmProperty;
import org.apache.olingo.odata2.api.annotation.edm.EdmType;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.core.servlet.ODataServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A small OData V2 service for tests and tries: Customers (with an Address) and their Orders, in
 * memory, on 127.0.0.1 at a free port. /odata.svc/ is open; /secure.svc/ is the same service
 * behind basic authentication (user "sample", password "secret").
 */
public class SampleService {
  /**
   * Schema namespace of every type; it shows as the Sample. prefix in type names and keys.
   */
  public static final String NAMESPACE = "Sample";

  /** The method, path, query and headers of the last request the service received. */
  public static volatile String lastRequest = "";

  /**
   * A complex type: it has no key and no entity set and lives only inside a Customer's Address
   * property.
   */
  @EdmComplexType(name = "Address", namespace = NAMESPACE)
  public static class Address {
    @EdmProperty(name = "Street") private String street;
    @EdmProperty(name = "City") private String city;
    @EdmProperty(name = "Country") private String country;

    public Address() {
    }

    Address(String street, String city, String country) {
      this.street = street;
      this.city = city;
      this.country = country;
    }
  }

  @EdmEntityType(name = "Customer", namespace = NAMESPACE)
  @EdmEntitySet(name = "Customers")
  public static class Customer {
    @EdmKey @EdmProperty(name = "Id") private Integer id;
    @EdmProperty(name = "Name") private String name;
    @EdmProperty(name = "Age") private Integer age;
    @EdmProperty(name = "Since", type = EdmType.DATE_TIME_OFFSET) private Calendar since;
    @EdmProperty(name = "Balance") private BigDecimal balance;
    @EdmProperty(name = "Active") private Boolean active;
    @EdmProperty(name = "Address") private Address address;
    /**
     * Both ends name the same association, CustomerOrders, so Orders here and Customer on Order
     * describe one relationship.
     */
    @EdmNavigationProperty(name = "Orders", toType = Order.class, toMultiplicity = Multiplicity.MANY, association = "CustomerOrders")
    private List<Order> orders = new ArrayList<>();
  }

  @EdmEntityType(name = "Order", namespace = NAMESPACE)
  @EdmEntitySet(name = "Orders")
  public static class Order {
    @EdmKey @EdmProperty(name = "Id") private Integer id;
    @EdmProperty(name = "Product") private String product;
    @EdmProperty(name = "Quantity") private Integer quantity;
    @EdmNavigationProperty(name = "Customer", toType = Customer.class, toMultiplicity = Multiplicity.ONE, association = "CustomerOrders")
    private Customer customer;
  }

  /**
   * The classes read for both the model and the data store; Address is listed even though it has
   * no entity set.
   */
  private static final Collection<Class<?>> MODEL = Arrays.asList(Customer.class, Order.class, Address.class);

  /** Starts a service with fresh data and returns its base URL, ending in '/'. */
  public static String start() throws Exception {
    // Keeps a Jetty log level that was already set, otherwise uses WARN.
    System.setProperty("org.eclipse.jetty.LEVEL", System.getProperty("org.eclipse.jetty.LEVEL", "WARN"));
    ODataServiceFactory service = createService();
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/");
    // Both servlets share one factory, so the secure path sees the same data and the same changes.
    handler.addServlet(new ServletHolder(new Servlet(service, false)), "/odata.svc/*");
    handler.addServlet(new ServletHolder(new Servlet(service, true)), "/secure.svc/*");
    // Port 0 takes a free port, read back from the first connector once the server has started.
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    server.setHandler(handler);
    server.start();
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/odata.svc/";
  }

  public static void main(String[] args) throws Exception {
    System.out.println("Sample OData service at " + start() + " (Ctrl+C stops it)");
    // Joining the current thread never returns, so the server runs until the process is stopped.
    Thread.currentThread().join();
  }

  private static ODataServiceFactory createService() throws Exception {
    AnnotationInMemoryDs data = new AnnotationInMemoryDs(MODEL, false) {
      // The in-memory store removes no links itself: this takes the linked order off the entity.
      @Override
      public void deleteRelation(org.apache.olingo.odata2.api.edm.EdmEntitySet sourceSet, Object source,
          org.apache.olingo.odata2.api.edm.EdmEntitySet targetSet, Map<String, Object> keys) {
        // The source is a Customer when unlinking from its Orders side, and only the order whose
        // Id matches the key is removed; otherwise the source is an Order and its customer is
        // cleared.
        if (source instanceof Customer) {
          ((Customer) source).orders.removeIf(o -> o.id.equals(keys.get("Id")));
        } else {
          ((Order) source).customer = null;
        }
      }
    };
    // Balances are given as strings so each BigDecimal keeps the exact scale written.
    Customer[] customers = {
        customer(1, "Alice Archer", 34, date(2019, 3, 14), "1250.50", true, new Address("1 Main St", "Springfield", "USA")),
        customer(2, "Bob Baker", 45, date(2020, 7, 1), "0.00", false, new Address("22 High St", "Oxford", "UK")),
        customer(3, "Carla Cruz", 28, date(2021, 11, 30), "310.25", true, new Address("5 Rua Nova", "Lisbon", "Portugal"))};
    // order() also adds each order to its customer's list, giving customer 1 two orders and
    // customers 2 and 3 one each.
    Order[] orders = {order(10, "Widget", 3, customers[0]), order(11, "Gadget", 1, customers[0]),
        order(12, "Gizmo", 7, customers[1]), order(13, "Doohickey", 2, customers[2])};
    // Customers are stored after all orders are attached, so each stored customer already holds
    // its orders.
    for (Customer c : customers) {
      data.getDataStore(Customer.class).create(c);
    }
    for (Order o : orders) {
      data.getDataStore(Order.class).create(o);
    }
    AnnotationEdmProvider model = new AnnotationEdmProvider(MODEL);
    ListsProcessor processor = new ListsProcessor(data, new AnnotationValueAccess());
    return new ODataServiceFactory() {
      @Override
      public ODataService createService(ODataContext context) {
        // Each request gets a new service, but over the same model and processor, so data persists
        // across requests.
        return createODataSingleProcessorService(model, processor);
      }
    };
  }

  private static Customer customer(int id, String name, int age, Calendar since, String balance, boolean active, Address address) {
    Customer c = new Customer();
    c.id = id;
    c.name = name;
    c.age = age;
    c.since = since;
    // Built from a string so a value like 0.00 keeps both decimal places.
    c.balance = new BigDecimal(balance);
    c.active = active;
    c.address = address;
    return c;
  }

  private static Order order(int id, String product, int quantity, Customer customer) {
    Order o = new Order();
    o.id = id;
    o.product = product;
    o.quantity = quantity;
    o.customer = customer;
    customer.orders.add(o);
    return o;
  }

  /**
   * month is 1-based here while Calendar's is 0-based, hence month - 1; clear first zeroes every
   * field, so the time is midnight UTC.
   */
  private static Calendar date(int year, int month, int day) {
    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(year, month - 1, day);
    return c;
  }

  /**
   * Olingo's servlet over the service (it tunnels X-HTTP-Method MERGE, PATCH and DELETE on POST
   * itself); it records each request and, when secure, asks for basic authentication.
   */
  static class Servlet extends ODataServlet {
    private final ODataServiceFactory factory;
    private final boolean secure;

    Servlet(ODataServiceFactory factory, boolean secure) {
      this.factory = factory;
      this.secure = secure;
    }

    @Override
    protected ODataServiceFactory getServiceFactory(HttpServletRequest request) {
      // Returns the factory given at construction, for every request.
      return factory;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
      // The record is built before the authentication check, so rejected requests also appear in
      // lastRequest.
      StringBuilder sb = new StringBuilder(request.getMethod() + " " + request.getRequestURI());
      if (request.getQueryString() != null) {
        sb.append('?').append(request.getQueryString());
      }
      for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements(); ) {
        String name = e.nextElement();
        // One line per header after the request line, holding only the first value of each header.
        sb.append('\n').append(name).append(": ").append(request.getHeader(name));
      }
      lastRequest = sb.toString();
      // Basic authentication sends Base64 of user:password after "Basic "; this is the only header
      // value accepted.
      String expected = "Basic " + Base64.getEncoder().encodeToString("sample:secret".getBytes());
      if (secure && !expected.equals(request.getHeader("Authorization"))) {
        response.setHeader("WWW-Authenticate", "Basic realm=\"sample\"");
        // Rejects with 401 and a WWW-Authenticate challenge; the client then reports the status
        // line as its error.
        response.sendError(401);
        return;
      }
      super.service(request, response);
    }
  }
}
