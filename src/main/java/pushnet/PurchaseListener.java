/*
 * One callback per report; its JSON comes either from the server's answer or is built on the
 * device.
 */
package pushnet;

import org.json.JSONObject;

/**
 * Answer of a UMPC purchase or session report: the server's JSON (by convention "code" and
 * "message"), or one the client makes (201 already purchased, 9999 network error).
 */
public interface PurchaseListener {
    void onResult(JSONObject result);
}
