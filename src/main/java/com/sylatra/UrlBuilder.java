/*
 * Builds a GET URL from a base URL and query parameters, URL-encoding each key and value as UTF-8,
 * and can fetch that URL as JSON. Parameters sit in a HashMap, so their order in the query string
 * is not defined, and a repeated key keeps its last value. toString builds the same text as toUrl
 * without throwing, which fits log lines.
 */
package com.sylatra;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {
	private final String baseUrl;
	/**
	 * Raw HashMap of String to String; only put fills it, and it never holds a null value.
	 */
	private final Map params = new HashMap();

	UrlBuilder(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public URL toUrl() throws UnsupportedEncodingException, MalformedURLException {
		StringBuilder sb = new StringBuilder(baseUrl);
		// The first parameter follows '?' and the rest follow '&'; with no parameters the URL is
		// the base URL unchanged.
		char separator = '?';
		for (Object item : params.entrySet()) {
			Map.Entry entry = (Map.Entry) item;
			if (entry == null) {
				continue;
			}
			sb.append(separator).append(URLEncoder.encode((String) entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
			separator = '&';
		}
		return new URL(sb.toString());
	}

	UrlBuilder putInt(String key, int value) {
		return put(key, Integer.toString(value));
	}

	/**
	 * A null value is skipped, so any earlier value for that key stays. Returns this for chaining.
	 */
	UrlBuilder put(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(baseUrl);
		char separator = '?';
		for (Object item : params.entrySet()) {
			Map.Entry entry = (Map.Entry) item;
			if (entry == null) {
				continue;
			}
			try {
				sb.append(separator).append(URLEncoder.encode((String) entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				sb.append("UnsupportedEncodingException");
			}
			separator = '&';
		}
		return sb.toString();
	}

	/**
	 * GETs the URL with the app's user agent (5 s to connect, 20 s to read) and parses the answer
	 * as JSON; a status other than 200 is a network error.
	 */
	public JSONObject fetchJson() throws IOException, JSONException, ServerException {
		HttpURLConnection urlConnection = (HttpURLConnection) toUrl().openConnection();
		urlConnection.setConnectTimeout(5000);
		urlConnection.setReadTimeout(20000);
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setRequestProperty("User-Agent", AppContext.instance.getToken());
		try {
			urlConnection.connect();
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ServerException(ErrorCodes.MapError.NETWORK_ERROR);
			}
			return new JSONObject(FileUtils.readToString(urlConnection.getInputStream()));
		} finally {
			urlConnection.disconnect();
		}
	}
}
