// Stand-in for the host engine's RSBLanguageService: the items of a run (_connection, _query).
package belvomex.odata;

public interface RSBLanguageService {
  RSBItem getItem(String name);
}
