/*
 * Keeps one in-memory SQLite connection per run key, taken from the _connection item's
 * connectionobject attribute, or the empty string when that item is missing. open is synchronized,
 * so concurrent callers cannot both create a database for one key. bracketNames prepares SQL text,
 * and failure maps an SQLException into an RSBException.
 */
package ValdaLia;

import belvomex.odata.RSBContext;
import belvomex.odata.RSBException;
import belvomex.odata.RSBItem;
import belvomex.odata.RSBLanguageService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The local temp-table store: one SQLite database in memory per run, found by the run's
 * _connection.connectionobject.
 */
public class TempTableStore {
  private static final Hashtable<String, Connection> databases = new Hashtable<>();

  public static synchronized Connection open(RSBContext context) throws RSBException {
    RSBItem conn = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
    String run = conn == null ? "" : conn.getAttr("connectionobject");
    Connection db = databases.get(run);
    try {
      // A closed connection is replaced, and each new in-memory database starts empty, so tables
      // made earlier in that run are gone.
      if (db == null || db.isClosed()) {
        db = DriverManager.getConnection("jdbc:sqlite::memory:");
        databases.put(run, db);
      }
    } catch (SQLException e) {
      throw failure(e);
    }
    return db;
  }

  // Brackets the bare names that hold '#' (LastResultInfo#TEMP becomes [LastResultInfo#TEMP]);
  // quoted text, quoted names and bracketed names are left as they are.
  public static String bracketNames(String sql) {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < sql.length()) {
      char c = sql.charAt(i);
      int end = i + 1;
      if (c == '\'' || c == '"' || c == '[' || c == '`') {
        char close = c == '[' ? ']' : c;
        while (end < sql.length() && sql.charAt(end) != close) end++;
        // With an unclosed quote, the rest of the text is copied through unchanged.
        end = Math.min(end + 1, sql.length());
        out.append(sql, i, end);
      } else if (isNameChar(c)) {
        while (end < sql.length() && isNameChar(sql.charAt(end))) end++;
        String word = sql.substring(i, end);
        out.append(word.indexOf('#') >= 0 ? "[" + word + "]" : word);
      } else {
        out.append(c);
      }
      i = end;
    }
    return out.toString();
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
  }

  static RSBException failure(SQLException e) {
    // The vendor error code becomes the exception's code string.
    return new RSBException(String.valueOf(e.getErrorCode()), e.getMessage());
  }
}
