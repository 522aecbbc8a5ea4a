/*
 * Shared HTTP plumbing for the network managers: connect picks the server for a packet sequence id
 * and keeps one NetworkClient per base URL. requestAndReceiveData then posts through that client.
 * connect must run first, since it sets the client, baseUrl, _encoding and _agent that the request
 * uses. Subclasses build the headers and body and receive the result through getResponseData or
 * handlingError. netDisconnect drops the client so the next connect builds a new one.
 */
package client.android.library.core.networks.http;

import java.util.HashMap;
import java.util.Iterator;

import app.client.android.library.core.networks.socket.SocketPacketManager;

import d4.ErrorInfo;

import org.apache.http.Header;
import org.json.JSONObject;

import y3.AppConfig;
import y3.DataRequestListener;

/**
 * Base of the HTTP network managers: sends a request of the packet registry through a
 * NetworkClient to the server that the request's options name, and hands the answer to
 * getResponseData, or a failure to handlingError.
 */
public abstract class BaseNetworkManager {
    /** The page handler of the request being sent; passed on to the screen's handlingError. */
    protected String _agent = null;
    /**
     * Replaced by the server's ENCODING only when a new client is built; later connects to the
     * same URL keep the current value.
     */
    protected String _encoding = "UTF-8";

    private NetworkClient client = null;
    private String baseUrl = null;

    /**
     * Prepares the client for the server of the packet's options; false (with the error reported)
     * when the config has no such server.
     */
    public boolean connect(int packetSequenceId) {
        ErrorInfo options = SocketPacketManager.getInstance().getNetworkOptions(packetSequenceId);
        _agent = SocketPacketManager.getInstance().getCallBackFunctionName(packetSequenceId);
        HashMap<String, Object> netInfo = options == null ? null : AppConfig.getInstance().getSelectedNetInfo(options.targetServerName);
        if (netInfo == null || netInfo.get("URL") == null) {
            handlingError(9996, "no server " + (options == null ? null : options.targetServerName), packetSequenceId);
            return false;
        }
        String url = (String) netInfo.get("URL");
        // A new client is built only on the first connect or when the server URL changes, so
        // ENCODING and TIMEOUT are read only then.
        if (client == null || !url.equals(baseUrl)) {
            baseUrl = url;
            if (netInfo.get("ENCODING") != null) {
                _encoding = (String) netInfo.get("ENCODING");
            }
            // Defaults to 30000 ms; a configured value is a string such as "15000" that is parsed
            // into milliseconds.
            int timeout = netInfo.get("TIMEOUT") == null ? 30000 : Integer.parseInt((String) netInfo.get("TIMEOUT"));
            client = new NetworkClient(null, timeout, _encoding, baseUrl, false, false, true, true);
        }
        return true;
    }

    /**
     * Posts the body to url, or when url is null to the server's address followed by the
     * request's trCode.
     */
    public void requestAndReceiveData(String url, JSONObject httpHeaders, RequestParams params, String body,
            ErrorInfo options, final int packetSequenceId) {
        // The request's own trCode wins over the one in the packet registry.
        String trCode = options.trCode != null ? options.trCode
                : (String) SocketPacketManager.getInstance().getTrCode(packetSequenceId);
        // No separator is inserted: base "x/" with trCode "T1" gives "x/T1", while base "x" gives
        // "xT1".
        String target = url != null ? url : baseUrl + trCode;

        RequestParams headers = new RequestParams(_encoding);
        // httpHeaders must not be null; every value is copied as a string through optString.
        for (Iterator<String> keys = httpHeaders.keys(); keys.hasNext();) {
            String key = keys.next();
            headers.put(key, httpHeaders.optString(key));
        }

        client.post(target, headers, params, body, new ResponseCallback() {
            @Override
            public void onResponse(Header[] headers, String body, int statusCode) {
                // Only exactly 200 counts as success; any other status, even 204, goes to
                // handlingError with the status as code.
                if (statusCode == 200) {
                    getResponseData(headers, body, statusCode);
                } else {
                    handlingError(statusCode, "HTTP " + statusCode, packetSequenceId);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Transport failures share code 9996 with a missing server in connect; the message
                // is "null" when the exception has none.
                handlingError(9996, String.valueOf(e.getMessage()), packetSequenceId);
            }
        });
    }

    public void netDisconnect() {
        // Safe to call when no client exists; the next connect then builds a fresh client.
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }

    public abstract void disconnect();

    public abstract void getResponseData(Header[] responseHeaders, String responseBody, int statusCode);

    public abstract void handlingError(int errCode, String errMessage, int packetSequenceId);

    public abstract void requestData(String trCode, DataRequestListener reqParamObject, String userData,
            Object callerObject, ErrorInfo networkOptions);

    public abstract String setRequestData(JSONObject reqHeader, DataRequestListener reqParamObject,
            ErrorInfo networkOptions, int packetSequenceId);

    public abstract JSONObject setRequestHeader(String userData, int packetSequenceId, ErrorInfo networkOptions);

    public abstract JSONObject setRequestHttpHeader(String trCode, ErrorInfo networkOptions, int packetSequenceId);
}
