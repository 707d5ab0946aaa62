package ValdaLia;

import java.util.Hashtable;

/**
 * Parses connection settings written as name=value;name=value. A value may be quoted with " or '
 * (the quote doubled inside) to hold a semicolon. Empty segments are skipped, a repeated name keeps
 * its last value, and names keep their case.
 */
public class ConnectionStringParser {

    public static Hashtable<String, String> parse(String settings) throws DriverException {
        Hashtable<String, String> result = new Hashtable<String, String>();
        int i = 0;
        int n = settings.length();
        while (i < n) {
            int eq = settings.indexOf('=', i);
            int semi = settings.indexOf(';', i);
            if (semi == -1)
                semi = n;
            if (eq == -1 || eq > semi) {
                if (settings.substring(i, semi).trim().length() > 0)
                    throw new DriverException("Invalid connection setting: " + settings.substring(i, semi).trim());
                i = semi + 1;
                continue;
            }
            String name = settings.substring(i, eq).trim();
            int v = eq + 1;
            while (v < n && settings.charAt(v) == ' ')
                v++;
            StringBuilder value = new StringBuilder();
            char quote = v < n ? settings.charAt(v) : 0;
            if (quote == '"' || quote == '\'') {
                for (v++; v < n; v++) {
                    if (settings.charAt(v) == quote) {
                        if (v + 1 < n && settings.charAt(v + 1) == quote)
                            v++;
                        else
                            break;
                    }
                    value.append(settings.charAt(v));
                }
                if (v >= n)
                    throw new DriverException("Missing closing quote in connection setting: " + name);
                semi = settings.indexOf(';', v);
                if (semi == -1)
                    semi = n;
            } else {
                value.append(settings, eq + 1, semi);
            }
            result.put(name, value.toString());
            i = semi + 1;
        }
        return result;
    }
}
