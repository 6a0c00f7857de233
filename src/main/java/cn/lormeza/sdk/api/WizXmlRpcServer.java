/*
 * Base for clients of the server API: each HTTP helper adds the current user's token to the
 * parameters and hands the request to HttpUtil, returning the response body as a string.
 * Subclasses supply the token and the knowledge-base GUID, while server addresses come from the
 * WizApiUrl2 singleton. getToken runs once for every request made through these helpers.
 */
package cn.lormeza.sdk.api;

import android.content.Context;

import cn.lormeza.sdk.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WizXmlRpcServer {
	protected Context mContext;
	protected String mUserId;
	public final static int WIZKM_XMLRPC_ERROR_INVALID_TOKEN = 301;
	/* free用户同步协作笔记已到一定数量 30321 */
	public final static int WIZKM_XMLRPC_ERROR_FREE_SYNC_EXPIRED = 30321;
	/* vip用户同步协作笔记已到一定数量 30322 */
	public final static int WIZKM_XMLRPC_ERROR_VIP_SYNC_EXPIRED = 30322;
	/* vip群组同步已到一定数量 30323 */
	public final static int WIZKM_XMLRPC_ERROR_SYNC_EXPIRED_GROUP = 30323;
	public final static int WIZKM_XMLRPC_ERROR_INVALID_USER = 31001;
	public final static int WIZKM_XMLRPC_ERROR_INVALID_PASSWORD = 31002;
	public final static int WIZKM_XMLRPC_ERROR_TOO_MANY_LOGINS = 31004;
	public final static int WIZKM_XMLRPC_ERROR_SYSTEM_ERROR = 60000;

	public final static int WIZKM_XMLRPC_API_VERSION = 10;
	public final static String CLIENT_TYPE = "android";
	
	public WizXmlRpcServer(Context context, String userId) {
		mContext = context;
		mUserId = userId;
	}
	
	/**
	 * A null map is replaced by a new one; otherwise the caller's own map gets the token entry,
	 * overwriting any token key already there. A JSONException from getToken is rethrown as an
	 * IOException carrying only its message, so every helper declares just IOException.
	 */
	private Map<String, String> addToken2Params(Map<String, String> params) throws IOException{
		if(params == null){
			params = new HashMap<String, String>();
		}
		String token;
		try {
			token = getToken();
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
		params.put("token", token);
		return params;
	}
	
	String doGet(String url, Map<String, String> params) throws IOException {
		return HttpUtil.doGet(url, addToken2Params(params));
	}

	String doGet(String url) throws IOException {
		// A fresh map per call means the token entry is never left behind in a map shared between
		// requests.
		return doGet(url, new HashMap<String, String>());
	}

	String doPost(String url, JSONObject jsonData, Map<String, String> params) throws IOException {
		return HttpUtil.doPost(url, jsonData, addToken2Params(params));
	}

	String doPost(String url, JSONObject jsonData) throws IOException {
		return doPost(url, jsonData, new HashMap<String, String>());
	}

	String doPost(String url, JSONArray jsonData, Map<String, String> params) throws IOException {
		return HttpUtil.doPost(url, jsonData, addToken2Params(params));
	}

	/**
	 * Private, so other code reaches PUT only through the two-argument overload, which always
	 * sends just the token as a parameter.
	 */
	private String doPut(String url, JSONObject jsonData, Map<String, String> params) throws IOException {
		return HttpUtil.doPut(url, jsonData, addToken2Params(params));
	}
	
	String doPut(String url, JSONObject jsonData) throws IOException {
		return doPut(url, jsonData, new HashMap<String, String>());
	}

	String doDelete(String url, Map<String, String> params) throws IOException {
		return HttpUtil.doDelete(url, addToken2Params(params));
	}
	
	String doDelete(String url) throws IOException {
		return doDelete(url, new HashMap<String, String>());
	}
	
	String doPostForm(String url, Map<String, String> params) throws IOException {
		return HttpUtil.doPostForm(url, addToken2Params(params));
	};
	
	String doPutForm(String url, Map<String, String> params) throws IOException {
		return HttpUtil.doPutForm(url, addToken2Params(params));
	};
	
	WizApiUrl2 getApiUrl() {
		return WizApiUrl2.getInstance();
	}
	
	protected String getShareServerURL(){
		return getApiUrl().getShareServer();
	}
	
	/**
	 * Get the token for current user.
	 */
	public abstract String getToken() throws IOException, JSONException;
	
	public abstract String getKbGuid();

	public Context getContext() {
		return mContext;
	}

	public String getUserId() {
		return mUserId;
	};

	/**
	 * Joins the two GUIDs with a slash, so kb1 and doc9 give kb1/doc9; a null part becomes the
	 * text null.
	 */
	String createValueKey(String kbGUID, String docGUID) {
		return kbGUID + "/" + docGUID;
	}
}
