/*
 * Sends JSON requests to a server on a background thread and routes each reply back to the
 * activity that asked for it, keying everything by a packet sequence id. requestData may show a
 * progress dialog, then registers trCode, options, user data, dialog and caller with the
 * SocketPacketManager singleton, which returns that id. A new thread then builds the HTTP header,
 * the "head" block and the body, and calls requestAndReceiveData. getResponseData reads the id
 * back from the reply's screen_id, finds the caller and callback, and passes a "200" result to the
 * caller's responseData or anything else to handlingError. The handlingError overloads clear the
 * packet's dialog and record, then toast certain codes on the UI thread and forward to the target
 * activity.
 */
package kr.go.jalbenia.weatherapp.implementation;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Toast;

import b4.ActivityStack;

import d4.ErrorInfo;

import java.util.HashMap;

import k4.DeviceUtil;
import k4.Logger2;

import client.android.library.core.networks.http.BaseNetworkManager;
import app.client.android.library.core.networks.socket.SocketPacketManager;
import client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.Indicator;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import y3.AppConfig;
import y3.DataRequestListener;

/**
 * 기본 통신 처리 클래스
 *
 */
public class HttpDefaultNetworkManager extends BaseNetworkManager {

	/** 로그 태그 */
	private final String logTag = "NETWORK_PROCESSING";
	/**
	 * Shared config singleton: supplies the application context for resource lookups, the app and
	 * device fields sent in every head, the per-server net info and the auth token variable.
	 */
	AppConfig appConfig = AppConfig.getInstance();
	ProgressDialog progressDialog = null;
	Indicator indicator = null;

	@Override
	public void disconnect() {
		// Drops the pending packet records held by the shared manager before the base class
		// disconnects, so no request registered before this point can still be matched by id.
		SocketPacketManager.getInstance().clearAllPacketInfo();
		super.netDisconnect();
	}

	/**
	 * 수신 성공한 경우 호출
	 * */
	@Override
	public synchronized void getResponseData(final Header[] responseHeaders, final String responseBody, final int statusCode)
	{
		// These defaults survive a parse failure: an empty result later becomes code 9997, and an
		// empty trCode is looked up from the packet record instead.
		String responseData = null;
		String trCode = "";
		String result = "";
		String message = "";

		// The HTTP status code is only a fallback id; a screen_id in the head replaces it. For
		// example, status 200 with screen_id "17" looks up packet 17, but without screen_id it
		// looks up packet 200.
		int packetSequenceId = statusCode;
		try {

			// If this returns null after a JSONException, the isNull call below throws and the
			// catch at the end sets the id to -1.
			JSONObject responseHeader = getResponseHttpHeader(responseHeaders, statusCode);
			JSONObject response = new JSONObject(responseBody);
			// The body must be a JSON object with a "head" object; anything else throws and ends
			// in the catch below.
			JSONObject head = (JSONObject)response.get("head");
			Logger2.i(logTag,"// Response Header[" + head.toString() +
			        "]");

			Object body = response.get("body");
			// An object or array body is passed on as it is, any other value (or null) as its JSON
			// text.
			if (body instanceof JSONObject) {
				responseData = ((JSONObject) response.get("body")).toString();
				Logger2.i(logTag,"// Response Data[" + responseData
				        +"]");
			}
			else if (body instanceof JSONArray) {
				responseData = ((JSONArray) response.get("body")).toString();
				Logger2.i(logTag,"// Response Data[" + responseData
				        +"]");
			}
			else {
				// For example, a body of "abc" becomes "\"abc\"", 5 becomes "5", and JSON null
				// becomes "null".
				responseData = body instanceof String ? JSONObject.quote((String) body) : String.valueOf(body);
			}

			if (!responseHeader.isNull("user_com_code")) {
				trCode = responseHeader.getString("user_com_code");
			}

			if (!head.isNull("result_code")) {
				result = head.getString("result_code");
			}
			if(!head.isNull("result_msg")) {
				message = head.getString("result_msg");
			}

			if(!head.isNull("callback_function")) {
				head.getString("callback_function");
			}

			if(!head.isNull("screen_id")) {
				// A non-numeric screen_id throws NumberFormatException here, which the catch turns
				// into id -1.
				packetSequenceId = Integer.valueOf(head.getString("screen_id"));
			}

			// trCode가 헤더 값에 없는 경우 packetInfo에서 가져 오기.
			if (trCode == null || trCode.equals("")) {
				// The packet record was filled by requestData under the same id, so this recovers
				// the trCode that was sent.
				trCode = (String) SocketPacketManager.getInstance().getTrCode(packetSequenceId);
			}

			Logger2.i(logTag,"// Result Code["
			                +result+"], Message[" + message + "], PacketId["+packetSequenceId+"]");
			Logger2.i(logTag,"////////////////////////////////////////////////////////////////////////////////");

		} catch (Exception e) {
			Logger2.printTrace(e);
			// 응답 해석에 실패하면 패킷 ID를 알 수 없음.
			packetSequenceId = -1;
		}

		// A result code that is missing (the response could not be read) or not a number is
		// reported as 9997.
		int resultCode = result.matches("-?\\d{1,9}") ? Integer.parseInt(result) : 9997;

		// An id of -1, or one with no record, yields a null caller, and the error then goes to the
		// top activity.
		AbstractActivity callerObject = (AbstractActivity) SocketPacketManager.getInstance().getCallerObject(packetSequenceId);

		if (callerObject != null) {
			// Packet에서 전문 정보 얻기.
			String callBackFunctionName =
			        SocketPacketManager.getInstance().getCallBackFunctionName(packetSequenceId);
			// Callback name and options are read before the record is removed at the end of this
			// method, since removal discards them.
			ErrorInfo networkOptions =
			        SocketPacketManager.getInstance().getNetworkOptions(packetSequenceId);

			// Packet에서 progress dialog 삭제.
			SocketPacketManager.getInstance().removeProgressDialog(packetSequenceId);

			// Success is the exact text "200". A result of "0200" parses to 200 but still takes
			// the error branch with code 200.
			if (result.compareTo("200") == 0) {
				callerObject.responseData(0, trCode, callBackFunctionName, responseData.toString(), networkOptions);
			}
			else {
				// On failure every pending dialog is closed, not only this packet's, so a second
				// request in flight also loses its indicator.
				SocketPacketManager.getInstance().removeAllProgressDialog();
				handlingError(callerObject, trCode, resultCode, message, networkOptions);
			}
		}
		else {
			SocketPacketManager.getInstance().removeAllProgressDialog();
			// No caller is known here, so options are null and the message goes to whatever
			// activity is on top.
			handlingError((AbstractActivity)ActivityStack.getInstance().getTopActivity(), trCode, resultCode, message, null);
		}

		// Packet Info 삭제.
		SocketPacketManager.getInstance().removePacketInfo(packetSequenceId);
	}

	/**
	 * HTTP Response Header 처리 용
	 */
	public JSONObject getResponseHttpHeader(Header[] headers, int packetSequenceId) {

		// Each header becomes a key; if a name repeats, put replaces the earlier value, so only
		// the last one is kept.
		JSONObject httpResponseHeader = new JSONObject();
		String user_comm_code = null;

		try {
			for(int i=0; i<headers.length;i++){
				httpResponseHeader.put(headers[i].getName(), headers[i].getValue());
			}

			if (!httpResponseHeader.isNull("user_data_type")) {
				httpResponseHeader.getString("user_data_type");
			}
			if (!httpResponseHeader.isNull("user_com_code")) {
				user_comm_code = httpResponseHeader.getString("user_com_code");
			}
			if (!httpResponseHeader.isNull("user_data_enc")) {
				httpResponseHeader.getString("user_data_enc");
			}
			if (!httpResponseHeader.isNull("Content-Type")) {
				httpResponseHeader.getString("Content-Type");
			}

			Logger2.i(logTag,"////////////////////////////////////////////////////////////////////////////////");
			Logger2.i(logTag,"// Response Data trCode["+user_comm_code+"]");
			Logger2.i(logTag,"////////////////////////////////////////////////////////////////////////////////");
			Logger2.i(logTag,"// Response Http Header[" + httpResponseHeader.toString() + "]");
			return httpResponseHeader;
		} catch (JSONException e) {
			// The caller passes the HTTP status code as the id here; the error is reported as 9997
			// with the internal_network3 message, and null is returned.
			handlingError(9997, DeviceUtil.getDynamicID(appConfig.getApplicationContext(), "string",
			        "mp_addon_net_error_msg_internal_network3"),packetSequenceId);
			Logger2.printTrace(e);
			return null;
		}
	}

	/**
	 * 네트웍 통신 에러 표시
	 * @Function Name	: handlingError
	 * @param errCode	: 에러코드
	 * @param errMessageRes : 표시할 에러 메시지의 리소스 ID
	 * @param packetSequenceId : 패킷 ID
	 *
	 */
	public synchronized void handlingError(int errCode, int errMessageRes, int packetSequenceId) {
		// With no top activity the message stays empty, and the next overload also finds no
		// target, so nothing is shown, though the packet is still cleared.
		AbstractActivity topActivity = (AbstractActivity)ActivityStack.getInstance().getTopActivity();

		String errMessage = "";
		if (topActivity != null) {
			errMessage = topActivity.getString(errMessageRes);
		}

		handlingError(errCode, errMessage, packetSequenceId);
	}

	/**
	 * handlingError 함수 오버 라이드
	 * @Function Name	: handlingError
	 * @param errCode	: 에러코드
	 * @param errMessage : 표시할 에러 메시지
	 * @param packetSequenceId : 패킷 ID
	 *
	 */
	@Override
	public synchronized void handlingError(int errCode, String errMessage, int packetSequenceId) {

		// Options and trCode are read first because removePacketInfo below discards them; after
		// removal a later lookup by this id finds nothing.
		ErrorInfo networkOptions = SocketPacketManager.getInstance().getNetworkOptions(packetSequenceId);
		String trCode = (String) SocketPacketManager.getInstance().getTrCode(packetSequenceId);

		// Packet에서 progress dialog 삭제.
		SocketPacketManager.getInstance().removeProgressDialog(packetSequenceId);

		// Packet Info 삭제.
		SocketPacketManager.getInstance().removePacketInfo(packetSequenceId);

		// 에러 처리
		handlingError((AbstractActivity)ActivityStack.getInstance().getTopActivity(), trCode, errCode,
		        errMessage, networkOptions);
	}

	/**
	 * 에러 처리
	 */
	public synchronized void handlingError(AbstractActivity target, String trCode, final int errCode, String errMessage,
								final ErrorInfo options) {
		// Final copies let the anonymous Runnable below use these values.
		final String trCode_ = trCode;
		final String errMessage_ = errMessage;

		Logger2.i(logTag, "// Handling Error trCode[" + trCode + "], errCode[" + errCode
		                + "], errMessage["+errMessage+"]");

		if (target != null) {
			// Toasts and activity callbacks must run on the UI thread, and this method is also
			// called from the request thread in requestData.
			target.runOnUiThread(new Runnable() {
				public void run() {
					String errCode_ = String.valueOf(errCode);
					String errMessage__ = errMessage_;

					// A 404 always shows the fixed connection-error text; 9996 and 9997 use it
					// only when no message was given; any other code shows no toast but is still
					// forwarded.
					switch (errCode) {
						case 404:
							errMessage__ = target.getString(
							        DeviceUtil.getDynamicID(
							                appConfig.getApplicationContext(), "string",
							        "mp_network_connection_error"));

							Toast.makeText(target, errMessage__, Toast.LENGTH_SHORT).show();
							break;

						case 9996:
						case 9997:
							if (errMessage__ == null || errMessage__.equals("")) {
								errMessage__ = target.getString(
								        DeviceUtil.getDynamicID(
								                appConfig.getApplicationContext(), "string",
								        "mp_network_connection_error"));
							}

							Toast.makeText(target, errMessage__, Toast.LENGTH_SHORT).show();
							break;

						default:
							break;
					}

					// The code is forwarded as text, together with the message after any
					// replacement above.
					target.handlingError(_agent, trCode_, errCode_, errMessage__, options);
				}
			});
		}

	}

	/**
	 * 서버로부터 데이터 요청.<br/>
	 *
	 * @param trCode 	: trCode
	 * @param reqParamObject : 요청 파라메타(JSON 포맷)
	 * @param userData	 : 사용자 데이타
	 * @param callerObject : 현재 액티비티 인스턴스
	 * @param networkOptions : 네트워크 옵션
	 */
	@Override
	public synchronized void requestData(String trCode, final DataRequestListener reqParamObject,
								final String userData, final Object callerObject, final ErrorInfo networkOptions) {

		final String trCode_ = trCode;
		ErrorInfo networkOptions_ = networkOptions;
		String userData_ = userData;

		final Object callerObject_ = callerObject;

		// Null options fall back to a default ErrorInfo, so the fields read below and on the
		// thread always have an object.
		if (networkOptions_ == null) {
			networkOptions_ = new ErrorInfo();
		}

		ProgressDialog progressDialog = null;
		// Indicator 생성.
		if (networkOptions_.indicator == true) {
			String progressMessage = networkOptions_.indicatorMsg;
			// The caller must be an activity for the dialog to be shown. Because a dialog is
			// created here, requestData with the indicator on is expected to be called from the
			// main thread.
			progressDialog = ProgressDialog.show((AbstractActivity)callerObject_, "", progressMessage, true,
			        networkOptions_.cancelable);

			// A blank message swaps in a layout resource instead of the standard dialog text.
			if (progressMessage.trim().equals("")) {
				progressDialog.setContentView(DeviceUtil.getDynamicID(
				        appConfig.getApplicationContext(), "layout",
				        "addon_net_progressnetworkdialoglayout"));
			}

			// The transparent window background leaves only the dialog content visible.
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.show();
		}

		// 환경 설정 정보 및 요청자 정보(Packet)를 관리해 줌.
		final int packetSequenceId_ = SocketPacketManager.getInstance().putPacketInfo(trCode, networkOptions_, userData,
		        progressDialog, callerObject_);

		// From here the id ties everything together: it is sent as screen_id and used to find the
		// caller, callback and dialog when the reply or an error arrives.
		final ErrorInfo _networkOptions = networkOptions_;

		// 서버로 request.
		Thread t = new Thread() {
			// Network work runs on a new thread, so requestData returns right after registering
			// the packet.
			@Override
			public void run() {
				try {
					Logger2.i(logTag,"////////////////////////////////////////////////////////////////////////////////");
					Logger2.i(logTag,"// Request Data trCode[" + trCode_ +
					                                "], Options[dummy:"+_networkOptions.dummy+
					                                ", encrypt:"+_networkOptions.encrypt+
					                                ", indicator:"+_networkOptions.indicator+
					                                ", indicatorMsg:"+_networkOptions.indicatorMsg+
					                                "], packetSeqId:"+packetSequenceId_+"]");
					Logger2.i(logTag,"////////////////////////////////////////////////////////////////////////////////");

					// 사용할 네트웍 정보 설정.
		            if (!connect(packetSequenceId_)) {
		            	// A failed connect ends the request here without calling handlingError
		            	// from this method.
		            	return;
		            }

					// HTTP 헤더 설정.
					JSONObject reqHttpHeader = setRequestHttpHeader(trCode_, _networkOptions,
					        packetSequenceId_);

					// 요청 헤더 설정. Request Header 설정.
					JSONObject reqHeader = setRequestHeader(userData_, packetSequenceId_, _networkOptions);

					// 요청 데이터 설정.
					String reqData = setRequestData(reqHeader, reqParamObject, _networkOptions, packetSequenceId_);

					// HTTP 통신.
					if (reqData != null) {
			            new RequestParams(_encoding);

						Logger2.e("STRAT", "-- Update 전문 통신 시작 <<<<<<<<<<<<<<");

				        // Only retargetUrl from the options is used as the destination; when
				        // setRequestData returned null it has already reported the error, and
				        // nothing is sent.
				        requestAndReceiveData(_networkOptions.retargetUrl, reqHttpHeader, null, reqData, 
						        _networkOptions, packetSequenceId_);
					}
				}
				catch (Exception e) {
					// Any exception on the request thread becomes error 9997, which also closes
					// this packet's dialog and removes its record.
					handlingError(9997, DeviceUtil.getDynamicID(appConfig.getApplicationContext(), "string",
										"mp_addon_net_error_msg_internal_network1"),packetSequenceId_);
				}
			}
		};
		t.start();
	}

	/**
	 * 요청 데이터 설정.
	 *
	 * @params reqParamObject : 요청 값 (json 형태)
	 * @params networkOptions : trCode 및 요청 환경 정보(json 형태)
	 * @params packetSequenceId    : HTTP 요청 번호
	 */
	@Override
	public  String setRequestData(JSONObject reqHeader, DataRequestListener reqParamObject, ErrorInfo networkOptions,
			int packetSequenceId) {
		boolean isencrypt = networkOptions.encrypt;
		JSONObject requestData = null;

		try {

			// The request body sent is {"head": ..., "body": ...}, with head taken from
			// setRequestHeader.
			requestData = new JSONObject();

			// A null reqHeader, which setRequestHeader returns on failure, throws here and ends in
			// error 9997 with a null result.
			requestData.put("head", reqHeader.get("head"));

			// With no parameters, the request carries only a head.
			if (reqParamObject != null) {

				try {
					// The parameter text is tried as an object, then as an array. For example,
					// "[1,2]" is sent as an array, while "abc" fails both and the body is omitted,
					// with only a stack trace logged.
					requestData.put("body", new JSONObject(reqParamObject.toString()));
					Logger2.i(logTag,"// Request Data [" + reqParamObject.toString() + "]");
				}
				catch (Exception e2){
					try {
						requestData.put("body", new JSONArray(reqParamObject.toString()));
						Logger2.i(logTag,"// Request Data [" + reqParamObject.toString() + "]");
					}
					catch (Exception e3){
						Logger2.printTrace(e3);
					}
				}
			}

		} catch (Exception e) {
			handlingError(9997, DeviceUtil.getDynamicID(appConfig.getApplicationContext(), "string",
				        "mp_addon_net_error_msg_internal_network2"), packetSequenceId);
			Logger2.printTrace(e);
			return null;
		}

		return requestData.toString();
	}

	/**
	 * 요청 Header 설정.
	 *
	 * @params userData : 유저 데이터
	 * @params networkOptions : trCode 및 요청 환경 정보(json 형태)
	 * @params packetSequenceId    : HTTP 요청 번호
	 */
	@Override
	public  JSONObject setRequestHeader(String userData, int packetSequenceId,  ErrorInfo networkOptions) {
		// The result nests the fields as {"head": {...}}.
		JSONObject requestHeader = new JSONObject();
		JSONObject requestHead = new JSONObject();
		try {
			requestHead.put("app_version", appConfig.g_strAppVersion);
			requestHead.put("app_name", appConfig.g_strAppName);
			requestHead.put("appid", appConfig.g_strAppID);
			// The packet id goes out as text, for example 17 becomes "17", and getResponseData
			// reads it back from screen_id to match the reply.
			requestHead.put("screen_id", String.valueOf(packetSequenceId));
			requestHead.put("system_version", appConfig.g_strDeviceOsVersion);
			requestHead.put("system_name", appConfig.g_strAppSystemName);
			requestHead.put("device_id", appConfig.g_strDeviceID);
			requestHead.put("device_md", appConfig.g_strDeviceModelName);

			requestHead.put("callback_request_data_flag", "n");

			requestHeader.put("head", requestHead);
		}
		catch (JSONException e){
			// A JSONException returns null without showing an error; setRequestData then reports
			// 9997.
			Logger2.printTrace(e);
			return null;
		}
		catch (Exception e) {
			handlingError(9997, DeviceUtil.getDynamicID(appConfig.getApplicationContext(), "string",
				        "mp_addon_net_error_msg_internal_network2"), packetSequenceId);
			Logger2.printTrace(e);
			return null;
		}

		try {
			// The action and service_id come from the options' userData JSON. If that is missing
			// or lacks either key, the failure is only logged and the header is sent without them.
			// requestHead already sits inside requestHeader, and those keys still appear in the
			// result because the same object is held.
			JSONObject userObject = new JSONObject(networkOptions.userData);
			requestHead.put("action", userObject.getString("action"));
			requestHead.put("service_id", userObject.getString("service_id"));
		} catch (Exception e) {
			Logger2.printTrace(e);
		}

		try {
			Logger2.i(logTag,"// Request Header [" + requestHeader.toString() + "]");
		} catch (Exception e) {
			handlingError(9997, DeviceUtil.getDynamicID(appConfig.getApplicationContext(), "string",
				        "mp_addon_net_error_msg_internal_network2"), packetSequenceId);
			Logger2.printTrace(e);
			return null;
		}

		return requestHeader;
	}

	/**
	 * 요청 HTTP 헤더 설정.
	 *
	 * @params trCode : trCode
	 * @params networkOptions : trCode 및 요청 환경 정보(json 형태)
	 * @params packetSequenceId    : HTTP 요청 번호
	 */
	@Override
	public JSONObject setRequestHttpHeader(String trCode,
						ErrorInfo networkOptions, int packetSequenceId) {

		boolean isencrypt = networkOptions.encrypt;
		boolean isDummy = networkOptions.dummy;

		// If no net info exists for the target server, the get calls below throw, both values stay
		// null, and the custom header mode is used.
		HashMap<String, Object> tempNetInfo = appConfig.getSelectedNetInfo(networkOptions.targetServerName);	/* Product 접속 선택 */

		String resourceUpdateUri = null;
		String encoding = null;    //FOR REMOTE UPDATE

		try {
			//FOR REMOTE UPDATE
			resourceUpdateUri = (String) tempNetInfo.get("RESOURCEUPDATEURI");
			encoding = (String)tempNetInfo.get("ENCODING");
		}
		catch (Exception e){
			Logger2.i(logTag,e.toString());
		}

		JSONObject header = new JSONObject();
		try {
			//FOR REMOTE UPDATE
			if (resourceUpdateUri == null)
			{
				// With no update URI, the server receives custom headers: data type, trCode, "y"
				// or "n" for encryption, and "dummy" or an empty service code.
				header.put("user_data_type", appConfig.g_strNetworkDataType);
				header.put("user_com_code", trCode);
				header.put("user_data_enc", isencrypt ? "y" : "n");
				header.put("service_code", isDummy ? "dummy" : "");
			}
			else
			{
				// For example, an encoding of "UTF-8" gives "application/json; charset=UTF-8"; a
				// null encoding gives "charset=null".
				String contentType = "application/json; charset=" + encoding;
				String xAuthToken= AppConfig.getInstance().getVariable("x-auth-token");
				header.put("Content-Type", contentType);
				header.put("Accept", "application/json");
				header.put("x-auth-token", xAuthToken);

				//FOR REMOTE UPDATE
				networkOptions.trCode = trCode;
			}

			// 인증 토큰은 로그에 남기지 않음.
			JSONObject loggedHeader = new JSONObject(header.toString());
			// Only a copy is masked for logging; the returned header keeps the real token.
			if (!loggedHeader.isNull("x-auth-token")) {
				loggedHeader.put("x-auth-token", "****");
			}
			Logger2.i(logTag,"// Request Http Header [" + loggedHeader.toString() + "]");
		} catch (JSONException e) {
			// A JSONException is only logged, and the header built so far is still returned.
			Logger2.printTrace(e);

		} catch (Exception e) {
			// Other exceptions report 9997 with the internal_network1 message and return null, and
			// the request thread uses that null result.
			handlingError(9997, DeviceUtil.getDynamicID(appConfig.getApplicationContext(), "string",
				        "mp_addon_net_error_msg_internal_network1"), packetSequenceId);
			Logger2.printTrace(e);
			return null;
		}

		return header;
	}
}
