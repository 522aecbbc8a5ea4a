/*
 * Downloads one HTTP or HTTPS resource to a file on a background thread started by the
 * constructor, and reports progress, success and failure through a DownloadListener. The thread
 * builds an Apache HttpClient with the given timeout and turns a JSON header string into request
 * headers. It then sends a GET, or a POST with a JSON or form body, with cookies attached by
 * getCookie. On status 200 it streams the body into a file named from Content-Disposition or the
 * URL path. The volatile cancelled flag and the currentGet/currentPost fields, guarded by lock,
 * let stopDownload on another thread abort the request in flight, and syncCookies copies the
 * client's cookies into the WebView cookie store after an uncancelled request.
 */
package client.library.addon.netext;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import k4.ActivityUtils;
import k4.PathUtil;
import k4.Logger;

import client.android.library.core.networks.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

import y3.AppConfig;

import r4.FileRenamer;

/**
 * Each instance runs a single download, which begins as soon as it is constructed; stopDownload is
 * the only way to affect it afterwards.
 */
public class HttpDownloader {
	private String url;
	/**
	 * Number of bytes read from the response per loop iteration.
	 */
	private final int bufferSize = 4096;
	private DownloadListener listener;
	private Context context;
	private final String userAgent = "M Addon NetExt Agent";
	/**
	 * True only when optionOverwrite is exactly "Y"; any other value routes the target file
	 * through FileRenamer.
	 */
	private boolean overwrite = false;
	/**
	 * Milliseconds, applied to the connection-manager wait, the connect timeout and the socket
	 * read timeout.
	 */
	private int timeout = 5000;
	/**
	 * Volatile so the worker thread sees a write made by stopDownload; it is checked before the
	 * request, after the response and on every chunk read.
	 */
	protected volatile boolean cancelled = false;
	private HttpGet currentGet = null;
	private HttpPost currentPost = null;	
	/**
	 * Guards currentGet and currentPost, which the worker thread sets and clears while
	 * stopDownload reads them.
	 */
	private Object lock = new Object();

	/**
	 * optionOverwrite and timeout must be non-null, and timeout must parse as an int, because both
	 * are used on the caller's thread before the worker starts.
	 */
	public HttpDownloader(Context context, final DownloadListener listener,
			final String url, final String savePath, final String method,
			final String headerJsonStr, final String body,
			final String charset, final String timeout,
			final String optionOverwrite) {

		this.context = context;
		this.listener = listener;
		this.overwrite = optionOverwrite.equals("Y") ? true : false;
		this.timeout = Integer.parseInt(timeout);
		this.url = url;

		// The constructor returns at once, and every listener callback runs on this worker thread
		// rather than on the caller's thread.
		new Thread() {
			@Override
			public void run() {
				// baseSavePath keeps the resolved root, while uSavePath may gain a subdirectory
				// from Content-Disposition; isInsideDirectory checks the final path against this
				// root.
				String uSavePath = PathUtil.getRealPath(context, savePath);
				final String baseSavePath = uSavePath;
				URI uri = null;
				try {
					uri = new URI(url);
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
					// An empty, malformed or missing header JSON is reported as null.
					JSONObject headerObj = null;
					try {
						headerObj = new JSONObject(headerJsonStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					listener.onFail(-1, headerObj);
					return;
				}
				String scheme;
				if (cancelled) {
					// A cancel seen here interrupts the worker itself and returns with no listener
					// callback, so cancellation is silent.
					interrupt();
					return;
				}
				
				// A URL without a scheme is treated as http.
				if(uri.getScheme() == null){
					scheme = "http";
				}
				else{
					scheme = uri.getScheme();
				}
				
				boolean isHttps = "https".equalsIgnoreCase(scheme);
				SchemeRegistry schemeRegistry = new SchemeRegistry();

				// Only https gets an explicit scheme registration, with the socket factory from
				// ActivityUtils on port 443; plain http uses DefaultHttpClient's default
				// connection manager.
				if (isHttps) {
					schemeRegistry.register(
							new Scheme("https", ActivityUtils.getSocketFactory(scheme, true), 443));
				}

				BasicHttpParams params = new BasicHttpParams();
				ConnManagerParams.setTimeout(params, HttpDownloader.this.timeout);
				HttpConnectionParams.setConnectionTimeout(params, HttpDownloader.this.timeout);
				HttpConnectionParams.setSoTimeout(params, HttpDownloader.this.timeout);
				HttpConnectionParams.setTcpNoDelay(params, true);
				
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				// With Expect: 100-continue off, a POST body is sent without waiting for an
				// interim response.
				HttpProtocolParams.setUseExpectContinue(params, false);
				HttpProtocolParams.setContentCharset(params, charset);
						
				DefaultHttpClient client = null;
				if (isHttps) {
					SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);
					client = new DefaultHttpClient(cm, params);
				} else {
					client = new DefaultHttpClient(params);
				}
							
				BufferedInputStream in = null;
				BufferedOutputStream out = null;
				boolean isJsonContent = false;
				
				try {
					RequestParams requestParams = new RequestParams(charset);
					JSONObject headerObj = null;
					// Each top-level key of the header JSON becomes a request header, and a
					// Content-type value containing "application/json" in any case makes a POST
					// send raw JSON. On a JSONException, headers already copied stay in
					// requestParams and isJsonContent falls back to false.
					if (headerJsonStr != null && headerJsonStr.length() > 0) {
						try {
							headerObj = new JSONObject(headerJsonStr);
							Iterator<?> keys = headerObj.keys();

							String jsonkey = "";
							while (keys.hasNext()) {
								jsonkey = (String) keys.next();
								requestParams.put(jsonkey, headerObj.getString(jsonkey));
								
								if (jsonkey.equalsIgnoreCase("Content-type")) {
									if (headerObj.getString(jsonkey).toLowerCase().contains("application/json")) {
										isJsonContent = true;
									}
								}
							}
						} catch (JSONException e) {
							isJsonContent = false;
							e.printStackTrace();
						}
					}

					HttpResponse response = null;
					if (cancelled) {
						interrupt();
						return;
					}

					// Any method other than POST, in any case, is sent as a GET and the body is
					// ignored.
					if (method.equalsIgnoreCase("POST") == false) {
						HttpGet get = new HttpGet(url);
						// Publishing the request under lock lets stopDownload abort it while
						// client.execute blocks.
						synchronized (lock) {
							currentGet = get;	
						}
						
						// Header 전송
						Enumeration<String> headerKeys = requestParams.getKeys();

						while (headerKeys.hasMoreElements()) {
							String key = headerKeys.nextElement();
							String value = (String) requestParams.get(key);
							get.addHeader(key, value);
						}

						// setHeader replaces any User-Agent copied from the JSON, so the JSON
						// value wins only through optString, and the default applies otherwise.
						if (headerObj == null) {
							get.setHeader("User-Agent", userAgent);
						} else {
							get.setHeader("User-Agent", headerObj.optString("User-Agent", userAgent));
						}

						// Cookie 전송
						getCookie(uri, get);
						
						Header[] requestHeaders = get.getAllHeaders();
						response = client.execute(get);
						
					} else { 
						HttpPost post = new HttpPost(url);
						synchronized (lock) {
							currentPost = post;	
						}
						Enumeration<String> headerKeys = requestParams.getKeys();

						while (headerKeys.hasMoreElements()) {
							String key = headerKeys.nextElement();
							String value = (String) requestParams.get(key);
							post.addHeader(key, value);
						}

						// A JSON-typed POST sends the body re-serialized as a JSON string.
						// Otherwise the body must be a JSON object whose top-level values become
						// URL-encoded form fields, so {"a":"1","b":"x y"} becomes a=1&b=x+y. If
						// parsing fails, the exception is printed and the POST goes out without an
						// entity.
						if (body != null && body.length() > 0) {
							if (isJsonContent) {
								try {
									JSONObject json = new JSONObject(body);
									new StringBuilder().append("StringEntity:: ").append(json.toString());
									StringEntity s = new StringEntity(json.toString(), charset);
									post.setEntity(s);
									post.setHeader("Accept", "application/json");
									post.setHeader("Content-type", headerObj.optString("Content-type", "application/json; charset=" + charset));
									post.setHeader("User-Agent", headerObj.optString("User-Agent", userAgent));
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								try {
									ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
									JSONObject json = new JSONObject(body);
									Iterator<?> keys = json.keys();

									while (keys.hasNext()) {
										String key = (String) keys.next();
										String value = json.getString(key);
										data.add(new BasicNameValuePair(key, value));
									}

									UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, charset);
									post.setEntity(entity);
									post.setHeader("User-Agent", (headerObj != null) ? headerObj.optString("User-Agent", userAgent) : userAgent);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						getCookie(uri, post);
						Header[] requestHeaders = post.getAllHeaders();
						// Every outgoing header is logged, with Cookie values masked.
						for(Header r : requestHeaders){
							String logValue = "Cookie".equalsIgnoreCase(r.getName()) ? "***" : r.getValue();
							Logger.e(r.getName() + ":" + logValue);
						}
						response = client.execute(post);
					}

					// Only status 200 writes a file; any other status skips ahead and reaches
					// onSuccess with an empty resHeaderObj.
					int statusCode = response.getStatusLine().getStatusCode();
					JSONObject resHeaderObj = new JSONObject();

					// HTTP 응답 코드가 200 이면 성공이겠지?
					if (cancelled) {
						interrupt();
						return;
					}

					if (statusCode == 200) {

						Header[] resHeader = response.getAllHeaders();
						// Response headers are merged into the request header JSON, so callbacks
						// get both sets of headers; for a response header repeated under one name,
						// the last value is kept.
						if (headerObj == null) headerObj = new JSONObject();
						for (Header header : resHeader) {
							try {
								headerObj.put(header.getName(), header.getValue());
								String logValue = "Set-Cookie".equalsIgnoreCase(header.getName()) ? "***" : header.getValue();
								Logger.i("key [" + header.getName()	+ "] " + "value [" + logValue + "]");
							} catch (Exception e) {
								continue;
							}
						}
						
						Header disposition = response.getFirstHeader("Content-Disposition");
						String fileName = null;

						if (disposition != null) {
							// Takes the value after "filename=" (a quoted string, or the text up to the
							// next ';') and drops quotes and semicolons. For example,
							// `attachment; filename="a/b.txt"; filename*=UTF-8''b.txt` gives fileName
							// "b.txt" and adds "/a" to uSavePath.
							String temp[] = disposition.getValue().split("filename=");
								
							if( temp!= null && temp.length > 1){
								fileName = replacer(temp[1].replaceAll("^\\s*(\"[^\"]*\"|[^;]*).*$", "$1").replace("filename=","").replace("\"", "").trim(),charset);
								fileName = fileName.replace(";", "");
								
								String temps[] = fileName.split("/");
								
								if(temps != null && temps.length > 1){
									uSavePath += File.separator + fileName.replace(File.separator + temps[temps.length-1], "");
									fileName = temps[temps.length-1];
								}								
							}
						}

						// The fallback name is the last URL path segment, percent-decoded, so
						// "/files/report%20v2.pdf" gives "report v2.pdf".
						if (fileName == null) {
							String path = new URL(url).getPath();
							String temps[] = path.split(File.separator);
							if(temps != null && temps.length > 0){
								path = temps[temps.length-1]; 
							}
							fileName = replacer(path,charset); // 파일 이름만 짜름
						}

						HttpEntity entity = response.getEntity();

						in = new BufferedInputStream(entity.getContent());							
						// Canonical paths resolve "..", so a name that would leave baseSavePath,
						// such as "../x", throws IOException and ends in onFail(-1).
						if (!isInsideDirectory(new File(baseSavePath),
								new File(uSavePath + File.separator + fileName))) {
							throw new IOException("Invalid file name: " + fileName);
						}
						File saveDir = new File(uSavePath);
												
						if (!saveDir.exists()) {
							saveDir.mkdirs();
						}

						
						File saveFile = new File(uSavePath + File.separator
								+ fileName);
						// With overwrite off, fileName takes the name of the file FileRenamer
						// returns, so the reported path matches the written file; with overwrite
						// on, FileOutputStream truncates any existing file.
						if( overwrite == false){
							FileRenamer renamer = new FileRenamer();
							saveFile = renamer.rename(saveFile);
							fileName = saveFile.getName();
						}
						else{
							if (!saveFile.exists())	saveFile.createNewFile();
						}

						out = new BufferedOutputStream(
								new FileOutputStream(saveFile));

						// getContentLength returns -1 when the length is unknown, and the
						// totalSize > 0 guard keeps the loop going until read returns -1. With a
						// known length of 10000 and a 4096-byte buffer, the loop stops after 4096,
						// 8192 and then 10000 bytes.
						long totalSize = entity.getContentLength();
						long downloadedSize = 0;
						int readSize = 0;
					
						byte[] data = new byte[bufferSize]; 
						readSize = in.read(data);
						
						while (readSize > 0) {
							// A cancel during the transfer returns without a callback; the finally
							// block still closes both streams.
							if (cancelled) {
								interrupt();
								return;
							}

							downloadedSize += readSize;
							// Progress is reported before each chunk is written, on the worker
							// thread.
							listener.onProgress(totalSize, downloadedSize);
							out.write(data, 0, readSize);
							
							if ((totalSize <= downloadedSize) && (totalSize > 0)) {
								break;
							}
							readSize = in.read(data);
						}

						out.flush();

						try {
							// "source" holds the full path, while "path" and "alias" are derived
							// from it by PathUtil.
							String fullpath =  uSavePath + File.separator + fileName;
							resHeaderObj.put("source", fullpath);
							resHeaderObj.put("path", PathUtil.getRelativePathFromFullpath(fullpath));
							resHeaderObj.put("alias", PathUtil.getSchemeFromFullpath(fullpath));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// An empty body calls onFail with the real status code, and execution then
						// still continues to the onSuccess call below.
						if(downloadedSize <= 0) {
							listener.onFail(statusCode, headerObj);
						}

					} // end if
					
					// Cookies are synced for any uncancelled response, including statuses other
					// than 200.
					if(!cancelled) {
						syncCookies(client);
						listener.onSuccess(statusCode, headerObj,
								resHeaderObj);
					} else {
						interrupt();
					}
				} catch (IOException e) {
					JSONObject headerObj = null;

					try {
						if (headerJsonStr != null && headerJsonStr.length() > 0) {
							headerObj = new JSONObject(headerJsonStr);
						}
					} catch (JSONException e2) {
						new StringBuilder().append("HttpDownloadManager: ")
								.append(e2.getLocalizedMessage()).toString();
					}

					e.printStackTrace();
					listener.onFail(-1, headerObj);
				} finally {
					try {
						if (out != null) {
							out.close();
						}

						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						new StringBuilder().append("HttpDownloadManager: ")
								.append(e.getLocalizedMessage()).toString();
					}
					
					// Clearing the references stops a later stopDownload from aborting a finished
					// request; the connection manager shutdown below releases the socket.
					synchronized (lock) {
						currentPost = null;
						currentGet = null;	
					}
					
					client.getConnectionManager().shutdown();						
				}
			}
		}.start();
	}
	
	/**
	 * Runs only when the config flag is on. The JSESSIONID cookie is also stored, as name=value,
	 * under "JSESSIONID".
	 */
	private void syncCookies(DefaultHttpClient client){
		// Each cookie is written to the WebView CookieManager keyed by its domain, with a sync
		// after each one; any exception is printed and ignored.
		try{
			if(client != null && AppConfig.getInstance().g_bUsingHttpCookie){
				List<Cookie> cookies = client.getCookieStore().getCookies();
				if(cookies != null && !cookies.isEmpty()){
					
					android.webkit.CookieManager  cmanager = android.webkit.CookieManager.getInstance();
					for (int i = 0; i < cookies.size(); i++) {
						Cookie retrieved = cookies.get(i);
						
						String setCookie = retrieved.getName()  + "="
										+ retrieved.getValue() 
										+ "; path=" + retrieved.getPath()
										+ " ; domain=" + retrieved.getDomain();
						cmanager.setCookie(retrieved.getDomain(), setCookie);
						CookieSyncManager.getInstance().sync();
						
						if (retrieved.getName().equals("JSESSIONID")) {
							ActivityUtils.setVariable("JSESSIONID", retrieved.getName() + "=" + retrieved.getValue(), true);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
	 * as "/data/dl2" from matching the base "/data/dl", and a target equal to the base itself
	 * returns false.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Escapes any '%' not followed by two hex digits, and every '+', before decoding, so
	 * URLDecoder neither throws on a stray '%' nor turns '+' into a space. For example,
	 * "100%+a%20b" becomes "100%25%2Ba%20b" and then decodes to "100%+a b"; on any exception the
	 * partly escaped string is returned.
	 */
	public static String replacer(String URL, String charset) {
		try {
			URL = URL.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			URL = URL.replaceAll("\\+", "%2B");
			URL = URLDecoder.decode(URL, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return URL;
	}
	
	/**
	 * A stored flag read through context picks the cookie source. If the flag is non-empty and not
	 * "false" in any case, only the stored JSESSIONID value is added. Otherwise the WebView
	 * cookies for the URI host are set first, and JSESSIONID is added as a second Cookie header;
	 * an empty JSESSIONID adds nothing.
	 */
	public void getCookie(URI uri, HttpRequest request ){

		String bSession = ActivityUtils.getVariableFromStorage("HYUNDAI_YHR_DOWNLOAD_SESSION_EXCEPTION",context);
		String jsessionId = null;
		
		if(!TextUtils.isEmpty(bSession) && !bSession.equalsIgnoreCase("false")){
			jsessionId = ActivityUtils.getVariable("JSESSIONID",true);
			if(TextUtils.isEmpty(jsessionId) == true) return;
		}else{
			android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
			String cookie = cookieManager.getCookie(uri.getHost());
			if (!TextUtils.isEmpty(cookie)) {
				request.setHeader("Cookie", cookie);
			}
			
			jsessionId = ActivityUtils.getVariable("JSESSIONID",true);
			if(TextUtils.isEmpty(jsessionId)) return;
		}
		
		request.addHeader("Cookie", jsessionId);
	}
	
	/**
	 * Acts only once, and only when tempURL equals the URL given to the constructor; a null
	 * tempURL does nothing. Both requests are aborted under lock, so the worker cannot clear them
	 * mid-check.
	 */
	public void stopDownload(String tempURL) {
		if(!cancelled && url.equals(tempURL)) {
			cancelled = true;
			
			synchronized (lock) {
				HttpGet get = currentGet;
				if(get != null) {
					get.abort();
				}
				
				HttpPost post = currentPost;
				if(post != null) {
					post.abort();
				}	
			}
		}
	}
	
	/**
	 * Every callback is invoked on the download's worker thread, and onFail and onSuccess can both
	 * be called for one download.
	 */
	public interface DownloadListener {
		public void onProgress(long totalSize, long downloadedSize);

		public void onSuccess(int httpStatusCode, JSONObject headerJson,
				JSONObject resHeaderObj);

		public void onFail(int httpStatusCode, JSONObject headerJson);
	}
}
