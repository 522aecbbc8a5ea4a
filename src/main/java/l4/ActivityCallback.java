/*
 * Callbacks a screen gets around a network request: before sending, with the response data, and on
 * an error. The request's ErrorInfo options are passed along each time.
 */
package l4;

import d4.ErrorInfo;

import y3.DataRequestListener;

/**
 * Network request and result hooks of a screen.
 */
public interface ActivityCallback {
    void handlingError(String method, String strErrCode, String srvErrCode, String strErrMsg, ErrorInfo errInfo);

    void responseData(int requestId, String tag, String method, String data, ErrorInfo errorInfo);

    void requestData(String tag, String method, DataRequestListener listener, ErrorInfo errorInfo);
}
