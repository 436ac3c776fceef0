/*
 * Sends data items to the backend over HTTP. postLogs converts DataItems to a JSON array with
 * toJsonArray and posts it as the form field "data" through sendPost. fetchLogStatus reads a
 * plain-text flag from the log endpoint. Failures are logged and recorded with saveBackupResult;
 * payloads are dumped only in debug mode. Callers see a failure as a null or false return, not as
 * an exception.
 */
package com.alviza.android.data;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.utils.JSONUtils;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.NetworkUtils;
import com.alviza.android.utils.NetworkUtils.HTTPException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClient {

	/**
	 * Each endpoint is this base followed by a path segment, so the base needs its trailing
	 * separator.
	 */
	public static final String baseUrl = ContactsPlusBaseSettings.getBackupBaseUrl();

	private static final String registerUrl = baseUrl + "register";
	private static final String checkUserUrl = baseUrl + "check-user";
	private static final String spaceUsedUrl = baseUrl + "space-used";
	private static final String devicesUrl = baseUrl + "devices";
	private static final String accountsUrl = baseUrl + "accounts";
	private static final String syncAccountUrl = baseUrl + "sync-account";
	private static final String upgradeUrl = baseUrl + "upgrade";
	private static final String inviteUrl = baseUrl + "invite";
	private static final String inviteStatusUrl = baseUrl + "invite-status";
	private static final String redeemUrl = baseUrl + "redeem";
	private static final String findCouponUrl = baseUrl + "find-coupon";
	private static final String lockUrl = baseUrl + "lock";
	private static final String syncUrl = baseUrl + "sync";
	private static final String restoreUrl = baseUrl + "restore";
	private static final String blobUrl = baseUrl + "blob";
	private static final String recycleBinUrl = baseUrl + "recycle-bin";
	private static final String waitingListUrl = baseUrl + "waiting-list";
	private static final String pushTestUrl = baseUrl + "push-test";

	/**
	 * Logs go to the separate log base URL, not to the backup base used by the other endpoints.
	 */
	public static String postLogs(Collection logs) {
		return postData(ContactsPlusBaseSettings.getLogBaseUrl() + "log", logs);
	}

	/**
	 * Only the exact body "true" enables logging. Any other body, or an IOException, yields false.
	 */
	public static boolean fetchLogStatus() {
		try {
			String status = NetworkUtils.get(ContactsPlusBaseSettings.getLogBaseUrl() + "log-status");
			return "true".equals(status);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the response body from sendPost, or null when posting fails.
	 */
	private static String postData(String endPoint, Collection items) {
		try {
			JSONArray result = toJsonArray(items);
			return sendPost(endPoint, result.toString());
		} catch (HTTPException e) {
			LogUtils.error("posting data to server " + e + ", url " + endPoint);
			// The items are serialized a second time here only for the debug dump.
			logDebug(toJsonArray(items).toString());
			e.printStackTrace();
			ContactsPlusBaseSettings.saveBackupResult(System.currentTimeMillis(), "Couldn't communicate with server" , "Error posting data to server: " + e + "\n url: " + endPoint + "\n");
		}
		return null;
	}
	
	/**
	 * Returns the response body. After an encoding or I/O failure it records the error with
	 * saveBackupResult and returns null.
	 */
	private static String sendPost(String url, String data) {
		LogUtils.debugMarked("RemoteClient: posting to " + url + " with " + data);
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>(1);
			// The whole JSON payload travels as a single form parameter named "data".
			list.add(new BasicNameValuePair("data", data));
			long start = System.currentTimeMillis();
			String res = NetworkUtils.post(ContactsPlusBaseApplication.getInstance(), url, list, true);
			// The substring from the last slash names the endpoint in the timing line, for example
			// "/log".
			LogUtils.debugMarked("API CALL " + url.substring(url.lastIndexOf("/")) + ": req size=" + data.length() + ", res size=" + res.length() + ", time took=" + (System.currentTimeMillis() - start));
			LogUtils.debugMarked("RemoteClient: response from " + url + ": " + res);
			return res;
		} catch (UnsupportedEncodingException e) {
			LogUtils.error("posting data " + e + ", url " + url);
			logDebug(data);
			ContactsPlusBaseSettings.saveBackupResult(System.currentTimeMillis(), "Couldn't communicate with server" , "Error posting data to server: " + e + "\n url: " + url + "\n");
		} catch (IOException e) {
			LogUtils.error("posting data: " + e + ", url " + url);
			logDebug(data);
			ContactsPlusBaseSettings.saveBackupResult(System.currentTimeMillis(), "Couldn't communicate with server" , "Error posting data to server: " + e + "\n url: " + url + "\n");
		}
		return null;
	}	
	
	/**
	 * Each item's Bundle becomes a JSON object with two metadata fields added. Items whose Bundle
	 * can't be converted, or whose fields can't be added, are silently dropped, so the array can
	 * be shorter than the input or empty.
	 */
	private static JSONArray toJsonArray(Collection items) {
		JSONArray array = new JSONArray();
		// The raw collection is cast without a check; an element that isn't a DataItem throws
		// ClassCastException during the loop.
		for(DataItem item : (Collection<DataItem>)items) {
			JSONObject json = JSONUtils.toJson(item.getData());
			if(json == null)
				continue;
			try {
				// The timestamp is sent in whole seconds: 12345 ms becomes 12.
				json.put("_timestamp", item.getTimestamp() / 1000);
				json.put("_tag", item.getTag());
			} catch (JSONException e) {
				continue;
			}
			array.put(json);
		}
		return array;
	}

	/**
	 * Payloads are dumped only when isAlvizaDebug is set.
	 */
	private static void logDebug(String data) {
		if(ContactsPlusBaseSettings.isAlvizaDebug())
			LogUtils.logLevel(1, "Data: " + data);
	}
}
