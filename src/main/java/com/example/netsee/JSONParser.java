/*
 * Builds a URL-encoded query from the pairs, sends it as the query string for GET or as a form
 * body for POST, reads the whole reply and parses it as one JSON object. Any I/O failure,
 * including an HTTP error status, which makes getInputStream throw, or a reply that is not a JSON
 * object, returns null, so callers must check for null.
 */
package com.example.netsee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an HTTP request and parses the reply as JSON. GET puts the params into the query string,
 * POST into a form body. Returns null when no reply comes or it is not JSON.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			// Pairs join as name=value separated by &; for example (user, "a b") and (pass, x)
			// give user=a+b&pass=x, since URLEncoder encodes a space as +.
			StringBuilder query = new StringBuilder();
			for (NameValuePair pair : params) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			// Appends with & when the URL already holds a query, so a URL ending in ?a=1 becomes
			// ?a=1&user=...; any other method leaves the URL as given.
			if ("GET".equals(method) && query.length() > 0)
				url += (url.contains("?") ? "&" : "?") + query;

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}
}
