/*
 * Holds the request options, callback name, network options, key positions and send data of one
 * socket request; every field is set in the constructor and exposed only through getters, so the
 * references cannot be swapped afterwards.
 */
package app.client.android.library.core.networks.socket;

import java.util.ArrayList;

import d4.ErrorInfo;

import org.json.JSONArray;

public class SocketRequestInfo {
	private String callBackFuncName;
	private JSONArray keyPos;
	private ErrorInfo netOptions;
	private ArrayList<String> sendData;
	private ErrorInfo reqOptions;
	
	/**
	 * Request options come first and network options third; both are ErrorInfo, so swapping them
	 * still compiles.
	 */
	public SocketRequestInfo(ErrorInfo reqOptions,
			String callBackFuncName, ErrorInfo netOptions, JSONArray keyPos,
			ArrayList<String> sendData) {
		super();
		this.reqOptions = reqOptions;
		this.callBackFuncName = callBackFuncName;
		this.netOptions = netOptions;
		this.keyPos = keyPos;
		this.sendData = sendData;
	}

	public String getCallBackFuncName() {
		return callBackFuncName;
	}

	public JSONArray getKeyPos() {
		return keyPos;
	}

	public ErrorInfo getNetOptions() {
		return netOptions;
	}

	public ErrorInfo getReqOptions() {
		return reqOptions;
	}

	public ArrayList<String> getSendData() {
		return sendData;
	}

}
