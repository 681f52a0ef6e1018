package com.video.catface.loadlady;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Requests a JSON object from the server: GET with the params appended as the query, POST with
 * them form-encoded in the body.
 */
public class JsonParser {

	/**
	 * Returns the response as a JSONObject, or null on any failure (no connection, an HTTP error,
	 * a body that is not JSON).
	 */
	public JSONObject request(String url, String method, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder();
			for (NameValuePair pair : params) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			if (method.equals("GET") && query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (method.equals("POST")) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JsonParser", "Request failed: " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * GETs a list answer: the entries of its array arrayKey, each with the given keys, when
	 * success is 1; an empty list otherwise or with no answer. Entries read before a malformed one
	 * are kept.
	 */
	public ArrayList<HashMap<String, String>> requestList(String url, String arrayKey, String... keys) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		JSONObject json = request(url, "GET", new ArrayList<NameValuePair>());
		try {
			if (json != null && json.getInt("success") == 1) {
				JSONArray items = json.getJSONArray(arrayKey);
				for (int i = 0; i < items.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (String key : keys) {
						map.put(key, items.getJSONObject(i).getString(key));
					}
					list.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
