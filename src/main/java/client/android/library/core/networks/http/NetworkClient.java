/*
 * Wraps one Apache DefaultHttpClient so that callers can send GET, POST, PUT, PATCH and DELETE
 * requests asynchronously. The constructor builds the connection pool, the scheme registry, the
 * redirect policy and the gzip interceptors. It also picks the executor that every request method
 * submits to. Each request method builds an Apache request from a header map, a parameter set or a
 * JSON string, then wraps it with the shared client, the context and the caller's callback in a
 * RequestTask, which the static executor runs. The executor and the redirect flag are static, so
 * every instance shares them and the last constructed instance's settings win.
 */
package client.android.library.core.networks.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import k4.ActivityUtils;
import k4.Logger;
import k4.Logger2;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * HttpClient를 이용한 Main Client 프로세스로 Network를 이용한 Client 요청을 수행하는 클래스
 */

public class NetworkClient {
    private final String logTag = "NETWORK_PROCESSING";

    /**
     * Default body and content charset. The constructor replaces it only when a non-null charset
     * is passed, and the request methods use it to encode JSON bodies.
     */
    private String charset = "UTF-8";

    private DefaultHttpClient httpClient = null;

    private HttpContext httpContext = null;

    /**
     * Chooses between a shared cached thread pool, which runs requests in parallel, and a fresh
     * single-thread executor, which runs them one at a time in submission order.
     */
    private boolean useCachedThreadPool;

    /**
     * Overwritten by the constructor; the 5000 ms default never reaches the client parameters.
     */
    private int socketTimeout = 5 * 1000;

    private int maxTotalConnections = 300;

    /**
     * Static, so every instance submits to the same executor, and a later constructor or
     * disconnect() on any instance changes it for all of them.
     */
    private static ExecutorService executor = null;

    /**
     * Static and read only while constructing, so each new instance overwrites the value for the
     * class.
     */
    private static boolean followRedirects = true;
    
    /**
     * Public static flag set from the constructor's sniOpenKeyMode argument and shared by all
     * instances.
     */
    public static boolean m_isSniSetupMode = false;

    public NetworkClient(String userAgent, int socketTimeout, String charset, String url, boolean acceptInvalidSSLCert, boolean sniOpenKeyMode, boolean followRedirects, boolean useCachedThreadPool) {
        this.m_isSniSetupMode = sniOpenKeyMode;
        this.followRedirects = followRedirects;
        this.useCachedThreadPool = useCachedThreadPool;
        if (userAgent == null)
            userAgent = "Morpheus Platform";
        if (charset != null)
            this.charset = charset;
        this.socketTimeout = socketTimeout;
        Logger2.d(logTag, "socketTimeout: " + this.socketTimeout);

        HttpParams httpParams = new BasicHttpParams();
        // Timeout Configs
        ConnManagerParams.setTimeout(httpParams, this.socketTimeout);
        // At most 20 concurrent connections go to any one host, within the total of 300.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(20));
        ConnManagerParams.setMaxTotalConnections(httpParams, this.maxTotalConnections);
        HttpConnectionParams.setConnectionTimeout(httpParams, this.socketTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, this.socketTimeout);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        // Expect: 100-continue is off, so request bodies go out with the headers instead of
        // waiting for an interim 100 response.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        HttpProtocolParams.setContentCharset(httpParams, this.charset);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // Only the protocol of this URL gets a registered scheme, backed by the socket factory
        // from ActivityUtils. The port given to Scheme is the default for request URLs that omit
        // one.
        URL requestURL = null;
        try {
            requestURL = new URL(url);
            int port = requestURL.getPort();
            if (port < 0)
                if (requestURL.getProtocol().equals("http")) {
                    port = 80;
                } else
                    port = 443;

            final SocketFactory sslFactory = ActivityUtils.getSocketFactory(requestURL, acceptInvalidSSLCert);
            schemeRegistry.register(new Scheme(requestURL.getProtocol(), sslFactory, port));
        } catch (MalformedURLException e) {
            e.printStackTrace();

            // Fallback for a malformed URL: both http on 80 and https on 443 are registered.
            // requestURL is still null when the https factory is requested.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", ActivityUtils.getSocketFactory(requestURL, acceptInvalidSSLCert), 443));
        }

        // The thread-safe manager lets the executor's threads share one pool of connections.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // A cached pool is reused while it is still running and is replaced only when it is null
        // or shut down.
        if (this.useCachedThreadPool) {
            if (executor == null || executor.isShutdown())
                executor = Executors.newCachedThreadPool();
        } else {
            // In single-thread mode any existing executor is shut down, which lets its queued
            // tasks finish, and is replaced. The null check that follows therefore always creates
            // a new single-thread executor.
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }

            if (executor == null)
                executor = Executors.newSingleThreadExecutor();
        }

        // Create HTTP/HTTPS Client Configs
        this.httpContext = new SyncBasicHttpContext(new BasicHttpContext());

        // The synchronized context wraps a basic context and is passed to every RequestTask, so
        // cookie-store and other attributes set on it apply to all requests.
        this.httpClient = new DefaultHttpClient(cm, httpParams);
        // Follow redirects (301, 307) via the Location header.

        if (NetworkClient.followRedirects) {
            this.httpClient.setRedirectHandler(new RedirectHandler() {

                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context) {
                    Log.e("HttpClient", "getLocationURI");
                    URI redirectURI = null;

                    if (isRedirectRequested(response, context)) {
                        Header[] allHeaders = response.getAllHeaders();

                        for (Header header : allHeaders) {
                            try {
                                // A relative Location is resolved against the request's URI.
                                if (header.getName().equals("Location")) {
                                    HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                                    HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                                    // The request-line URI is made absolute against the target
                                    // host, with the fragment dropped, and Location is resolved
                                    // against it. For example, a request path /api/v1/items with
                                    // Location ../login resolves to /api/login on the same host.
                                    redirectURI = URIUtils.resolve(URIUtils.rewriteURI(
                                            new URI(request.getRequestLine().getUri()), target, true), header.getValue());
                                }
                            } catch (Exception e) {
                                Log.e("HttpClient", "getLocationURI error.");
                                return null;
                            }
                        }
                    }

                    return redirectURI;
                }

                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                    int responseCode = response.getStatusLine().getStatusCode();
                    Logger2.d("HttpClient", "isRedirectRequested responseCode : " + responseCode);

                    // Only 301 and 307 count as redirects here. A 302 or 303 returns false, so
                    // that response is handed back as is.
                    switch (responseCode) {
                        case HttpStatus.SC_MOVED_PERMANENTLY:
                        case HttpStatus.SC_TEMPORARY_REDIRECT:
                            return true;

                        default:
                            return false;
                    }
                }

            });
        }

        this.httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

            @Override
            public void process(HttpRequest request, HttpContext context) {
                // A caller-supplied Accept-Encoding header is left untouched, and in that case the
                // server may answer without gzip.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }

        });

        this.httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

            @Override
            public void process(HttpResponse response, HttpContext context) {
                final HttpEntity entity = response.getEntity();
                if (entity == null)
                    return;
                // Content-Encoding elements are checked case-insensitively, and the entity is
                // wrapped at most once per response.
                final Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    for (HeaderElement element : encoding.getElements()) {
                        if (element.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }

        });

        Logger2.v(logTag, "// Network connection pool creation is success!!");
    }

    /**
     * Sends a DELETE with no headers, no parameters and an empty JSON string, so the request has
     * no body.
     */
    public void delete(String url, ResponseCallback responseCallback) {
        this.delete(url, null, null, "", responseCallback);
    }

    /**
     * DeleteRequest is used so that a DELETE can carry a body. Like post, put and patch, this
     * method is synchronized, while get is not.
     */
    public synchronized void delete(String baseUrl, RequestParams header, RequestParams params, String jsonStr, ResponseCallback callback) {
        Logger.d("target url : " + baseUrl);
        HttpPost delete = new DeleteRequest(baseUrl);

        if (header != null) {
            Enumeration<String> headerKeyList = header.getKeys();

            while (headerKeyList.hasMoreElements()) {
                String key = headerKeyList.nextElement();
                // addHeader appends, so repeated keys produce repeated headers instead of
                // replacing each other.
                delete.addHeader(key, (String) header.get(key));      
            }
        }


        // setHeader replaces any Cookie header the caller added through the header map with the
        // stored session cookie, if that cookie is non-empty.
        String cookie = ActivityUtils.getVariable(ActivityUtils.getSessionKey(null), true);
        if (!TextUtils.isEmpty(cookie)) {
            delete.setHeader("Cookie", cookie);
        }

        try {

            // params takes precedence: when it is non-null, jsonStr is ignored even if params
            // yields no entity. jsonStr becomes the body only when params is null and jsonStr is
            // not blank.
            if (params != null) {
                HttpEntity requestBody = params.getEntity();

                if (requestBody != null) {
                    delete.setEntity(requestBody);
                }
            } 
            else if (jsonStr != null && !jsonStr.trim().equals("")) {
                // An unsupported charset makes StringEntity throw. The exception is caught below,
                // and the request is still queued without a body.
                HttpEntity requestBody = new StringEntity(jsonStr, this.charset);
                delete.setEntity(requestBody);
            }

            Logger2.v(logTag, "// Request Last String[" + jsonStr + "]");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The method returns as soon as the task is queued. The response reaches the caller only
        // through the callback, on an executor thread.
        Runnable runnable = new RequestTask(httpClient, httpContext, delete, callback);
        executor.execute(runnable);

        Logger2.i(logTag, "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
    }

    /**
     * shutdownNow stops the static executor shared by all instances, and the connection manager is
     * closed. Because httpClient is then null, this instance must not send further requests.
     */
    public void disconnect() {
        Logger.e("");
        executor.shutdownNow();
        this.httpClient.getConnectionManager().shutdown();
        this.httpClient = null;
    }

    public void get(String baseUrl, ResponseCallback callback) {
        this.get(baseUrl, null, null, "", callback);
    }

    /**
     * When params is null, it is built from jsonStr and the charset; otherwise jsonStr is merged
     * into the existing params. Both end up in the query string, and GET never sends a body.
     */
    public void get(String baseUrl, RequestParams headers, RequestParams params, String jsonStr, ResponseCallback callback) {
        if (params == null) {
            params = new RequestParams(jsonStr, this.charset);
        } else {
            if (jsonStr != null)
                params.parseParamString(jsonStr);
        }
        String paramStr = params.getParamString();
        // Worked example: baseUrl "/list" with a parameter string "page=2" becomes "/list?page=2".
        // An empty or null parameter string leaves baseUrl unchanged.
        String url = (paramStr != null && paramStr.length() > 0) ? baseUrl + "?" + paramStr : baseUrl;
        HttpGet get = new HttpGet(url);
        // Unlike the other verbs, no session Cookie header is added here. Cookies come only from a
        // store set through setCookieStore.
        if (headers != null) {
            Enumeration<String> headerKeyList = headers.getKeys();
            while (headerKeyList.hasMoreElements()) {
                String key = headerKeyList.nextElement();
                get.addHeader(key, (String) headers.get(key));
            }
        }

        Runnable runnable = new RequestTask(this.httpClient, this.httpContext, get, callback);
        executor.execute(runnable);
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    public HttpContext getHttpContext() {
        return httpContext;
    }

    public void patch(String url, ResponseCallback responseCallback) {
        this.patch(url, null, null, "", responseCallback);
    }

    /**
     * Same header, cookie and body rules as delete, but it sends a true HttpPatch.
     */
    public synchronized void patch(String baseUrl, RequestParams header, RequestParams params, String jsonStr, ResponseCallback callback) {
        Logger.d("target url : " + baseUrl);
        HttpPatch patch = new HttpPatch(baseUrl);
        if (header != null) {
            Enumeration<String> headerKeyList = header.getKeys();

            while (headerKeyList.hasMoreElements()) {
                String key = headerKeyList.nextElement();
                patch.addHeader(key, (String) header.get(key));
                Logger.e(key+": "+header.get(key));
            }
        }

        // The stored session cookie overrides any Cookie header passed in the header map.
        String cookie = ActivityUtils.getVariable(ActivityUtils.getSessionKey(null), true);
        if (!TextUtils.isEmpty(cookie)) {
            patch.setHeader("Cookie", cookie);
        }

        try {

            // params takes precedence over jsonStr in the same way as in delete.
            if (params != null) {
                HttpEntity requestBody = params.getEntity();

                if (requestBody != null) {
                    patch.setEntity(requestBody);
                }
            } else if (jsonStr != null && !jsonStr.trim().equals("")) {
                HttpEntity requestBody = new StringEntity(jsonStr, this.charset);
                patch.setEntity(requestBody);
            }

            Logger.v("// Request Last String[" + jsonStr + "]");

        } catch (Exception e) {
            Logger2.printTrace(e);
        }

        Runnable runnable = new RequestTask(this.httpClient, this.httpContext, patch, callback);
        executor.execute(runnable);
    }

    public void post(String url, ResponseCallback responseCallback) {
        this.post(url, null, null, "", responseCallback);
    }

    /**
     * Same request-building steps as delete, using HttpPost. The body comes from params when
     * non-null, otherwise from a non-blank jsonStr.
     */
    public synchronized void post(String baseUrl, RequestParams header, RequestParams params, String jsonStr, ResponseCallback callback) {
        Logger.d("target url : " + baseUrl);
        HttpPost post = new HttpPost(baseUrl);
        if (header != null) {
            Enumeration<String> headerKeyList = header.getKeys();

            while (headerKeyList.hasMoreElements()) {
                String key = headerKeyList.nextElement();
                post.addHeader(key, (String) header.get(key));
            }
        }
        

        // The stored session cookie overrides any Cookie header passed in the header map.
        String cookie = ActivityUtils.getVariable(ActivityUtils.getSessionKey(null), true);
        if (!TextUtils.isEmpty(cookie)) {
            post.setHeader("Cookie", cookie);
        }

        try {

            if (params != null) {
                HttpEntity requestBody = params.getEntity();

                if (requestBody != null) {
                    post.setEntity(requestBody);
                }
            } else if (jsonStr != null && !jsonStr.trim().equals("")) {
                // If the charset is not supported, the exception is logged and the POST is still
                // queued without a body.
                HttpEntity requestBody = new StringEntity(jsonStr, this.charset);
                post.setEntity(requestBody);
            }

        } catch (Exception e) {
            Logger2.printTrace(e);
        }

        Runnable runnable = new RequestTask(this.httpClient, this.httpContext, post, callback);
        executor.execute(runnable);

        Logger2.i(logTag, "////////////////////////////////////////////////////////////////////////////////");
    }

    public void put(String url, ResponseCallback responseCallback) {
        this.put(url, null, null, "", responseCallback);
    }

    /**
     * Same request-building steps as delete and post, using HttpPut.
     */
    public synchronized void put(String baseUrl, RequestParams header, RequestParams params, String jsonStr, ResponseCallback callback) {
        Logger.d("target url : " + baseUrl);
        HttpPut put = new HttpPut(baseUrl);


        if (header != null) {
            Enumeration<String> headerKeyList = header.getKeys();

            while (headerKeyList.hasMoreElements()) {
                String key = headerKeyList.nextElement();
                put.addHeader(key, (String) header.get(key));
            }
        }


        // The stored session cookie overrides any Cookie header passed in the header map.
        String cookie = ActivityUtils.getVariable(ActivityUtils.getSessionKey(null), true);
        if (!TextUtils.isEmpty(cookie)) {
            put.setHeader("Cookie", cookie);
        }


        try {

            // params takes precedence over jsonStr in the same way as in delete.
            if (params != null) {
                HttpEntity requestBody = params.getEntity();

                if (requestBody != null) {
                    put.setEntity(requestBody);
                }
            } else if (jsonStr != null && !jsonStr.trim().equals("")) {
                HttpEntity requestBody = new StringEntity(jsonStr, this.charset);
                put.setEntity(requestBody);
            }

            Logger2.v(logTag, "// Request Last String[" + jsonStr + "]");

        } catch (Exception e) {
            e.printStackTrace();
        }

        Runnable runnable = new RequestTask(httpClient, httpContext, put, callback);
        executor.execute(runnable);

        Logger2.i(logTag, "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
    }

    /**
     * The store is set on the shared context, so every later request from this instance reads and
     * writes cookies through it.
     */
    public void setCookieStore(CookieStore cookieStore) {
        this.httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    /**
     * Changes the parameters of the live client, so later connections and reads use the new value.
     * For example, 10000 gives ten seconds for the pool wait, the connect and each read.
     */
    public void setTimeout(int timeout) {
        HttpParams httpParams = this.httpClient.getParams();
        ConnManagerParams.setTimeout(httpParams, timeout);
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        // This also permits redirect chains that revisit a URI, which the client would otherwise
        // reject.
        httpParams.setParameter ("http.protocol.allow-circular-redirects", true);
    }

    // 본문을 보낼 수 있도록 HttpPost를 DELETE 메서드로 사용하는 요청
    class DeleteRequest extends HttpPost {
        public DeleteRequest(String url) {
            super(url);
        }

        public DeleteRequest(URI httpUri) {
            super(httpUri);
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }
    }

    /**
     * Decompresses the wrapped entity lazily, only when its content is read.
     */
    private static class GzipEntity extends HttpEntityWrapper {
        public GzipEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call wraps a fresh content stream, so the body is decoded on the fly instead of
            // being buffered.
            return new GZIPInputStream(this.wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // -1 marks the length as unknown, because the original Content-Length counts
            // compressed bytes and not the decoded size.
            return -1;
        }
    }

}
