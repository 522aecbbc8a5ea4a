/*
 * Holds screen parameters in insertion order and converts between that map and a URL-encoded query
 * string. putParams parses and decodes pairs, and getParamString encodes them back. Being
 * Serializable lets it travel as an intent extra. Keys and values are stored decoded, and text is
 * encoded only when the string is produced.
 */
package y3;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Screen parameters, carried in the "PARAMS" intent extra and written as a query string
 * "k=v&amp;k2=v2" with URL-encoded keys and values.
 */
public class ParamMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps the query's order stable: entries come out in first-put order, and
     * putting an existing key again changes its value but not its place.
     */
    private final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

    public ParamMap() {
    }

    public ParamMap(String queryString) {
        putParams(queryString);
    }

    /**
     * Values are always Strings but are returned as Object.
     */
    public Object getParam(String key) {
        return map.get(key);
    }

    public void putParam(String key, String value) {
        map.put(key, value);
    }

    /**
     * Merges a query string; null or empty adds nothing.
     */
    public void putParams(String queryString) {
        if (queryString == null || queryString.length() == 0) return;
        // Example: "a=1&&b&c=x%20y" yields a→"1", b→"" and c→"x y"; the empty piece between && is
        // skipped.
        for (String pair : queryString.split("&")) {
            if (pair.length() == 0) continue;
            // Only the first '=' splits the pair, so "k=a=b" gives k the value "a=b".
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key overwrites the earlier value. URLDecoder also turns '+' into a space,
            // and a malformed % sequence throws IllegalArgumentException.
            map.put(decode(key), decode(value));
        }
    }

    public String getParamString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    public void remove(String key) {
        map.remove(key);
    }

    public void removeAll() {
        map.clear();
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    @Override
    public String toString() {
        return getParamString();
    }

    private static String encode(String text) {
        try {
            // A null value is written as an empty string. URLEncoder writes a space as '+', which
            // decode turns back into a space, so a value round-trips.
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this wrapper keeps the signature free of checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
