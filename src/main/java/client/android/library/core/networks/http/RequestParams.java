/*
 * Holds request parameters in a Hashtable and turns them into a URL-encoded query string or a form
 * entity, both in the charset fixed at construction. Parameters come from put calls or from the
 * top-level keys of a JSON object. Both outputs are built from the same pairs() snapshot, so a
 * query string and a form body made from one object carry the same pairs. Their order follows the
 * Hashtable and not the order of insertion.
 */
package client.android.library.core.networks.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request headers or parameters: a key/value table, sent as a query string or a form body.
 */
public class RequestParams {
    private final Hashtable<String, String> params = new Hashtable<String, String>();
    private final String charset;

    public RequestParams(String charset) {
        // A null charset falls back to UTF-8, so getParamString and getEntity always have a
        // charset to encode with.
        this.charset = charset == null ? "UTF-8" : charset;
    }

    public RequestParams(String jsonStr, String charset) {
        this(charset);
        parseParamString(jsonStr);
    }

    public void put(String key, String value) {
        // Hashtable rejects null keys and values with a NullPointerException. Such pairs are
        // dropped here instead, so put never throws.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Enumeration<String> getKeys() {
        return params.keys();
    }

    /**
     * Merges the keys of a JSON object; null, blank or non-object text adds nothing.
     */
    public void parseParamString(String jsonStr) {
        if (jsonStr == null || jsonStr.trim().length() == 0) return;
        try {
            JSONObject json = new JSONObject(jsonStr);
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                // getString gives every value as text, so a number 1 is stored as "1". If a
                // JSONException stops the loop, the keys already put stay in the table.
                put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // not a JSON object: no parameters
        }
    }

    public String getParamString() {
        // Form encoding turns a space into '+', so a=1 and b="x y" give "a=1&b=x+y", in either
        // order. With no parameters the result is "".
        return URLEncodedUtils.format(pairs(), charset);
    }

    /**
     * The parameters as a form body, or null when there are none.
     */
    public HttpEntity getEntity() throws UnsupportedEncodingException {
        // An unknown charset makes UrlEncodedFormEntity throw UnsupportedEncodingException, which
        // reaches the caller.
        return params.isEmpty() ? null : new UrlEncodedFormEntity(pairs(), charset);
    }

    private List<NameValuePair> pairs() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The pairs are built fresh on each call, so later puts show up in the next string or
        // entity.
        for (String key : params.keySet()) {
            pairs.add(new BasicNameValuePair(key, params.get(key)));
        }
        return pairs;
    }
}
