/*
 * Builds requests for the app server and for outside services, and turns the answers into
 * JSONObject or DOM values. Every call goes through execute(), which makes a fresh
 * DefaultHttpClient and, for session requests, loads the stored cookie store. It then sends the
 * request, writes the cookies back if asked and shuts the client down. toParam and toParamUrl turn
 * a bean with getters into the form fields or the query string these calls take.
 */
package com.syrolia.chengchebao.helper;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.base.CloudApp;
import com.syrolia.ui.helper.LocalPersistenceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * HTTP to the app server (paths relative to R.string.auto_server) and to absolute URLs. Every
 * request to the app server sends the server's session cookie, which is kept in the app file
 * "cookies" so that it outlasts a restart. Any failure gives null.
 */
public class HttpHelper {

	private static final String COOKIE_FILE = "cookies";
	/**
	 * In milliseconds. It is always the connect timeout, and also the read timeout unless a caller
	 * passes its own.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;
	/**
	 * Used both in the body and in the Content-Type header, so both places use this one string.
	 */
	private static final String BOUNDARY = "----chengchebao-upload";

	public static JSONObject postRequestForJSON(String path, Map<String, String> params) {
		return postRequestForJSON(path, params, false, DEFAULT_TIMEOUT);
	}

	/**
	 * With saveSession true the session cookie this response sets (login, register, autologin)
	 * is kept for later requests.
	 */
	public static JSONObject postRequestForJSON(String path, Map<String, String> params, boolean saveSession) {
		return postRequestForJSON(path, params, saveSession, DEFAULT_TIMEOUT);
	}

	/**
	 * timeout is how long to wait for the answer, in ms (a long poll waits minutes).
	 */
	public static JSONObject postRequestForJSON(String path, Map<String, String> params, int timeout) {
		return postRequestForJSON(path, params, false, timeout);
	}

	/**
	 * Null params send an empty form. Any exception, such as a bad URL or an unreachable server,
	 * gives null, just as a non-200 answer or a body that is not a JSON object does.
	 */
	private static JSONObject postRequestForJSON(String path, Map<String, String> params, boolean saveSession, int timeout) {
		try {
			HttpPost post = new HttpPost(serverUrl(path));
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
			}
			// Given explicitly as UTF-8; without the charset argument this entity uses ISO-8859-1,
			// which cannot carry non-Latin values.
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			return toJSON(execute(post, true, saveSession, timeout));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Multipart POST of the file (form field "file") with params as further fields.
	 */
	public static JSONObject uploadPhoto(String path, String file, Map<String, String> params) throws IOException {
		// The whole body, file included, is built in memory before it is sent, so memory use grows
		// with the file.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		// The file part comes after all params. Its filename is the last path segment:
		// "/x/y/pic.jpg" gives "pic.jpg".
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ new File(file).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		HttpPost post = new HttpPost(serverUrl(path));
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		post.setEntity(entity);
		// The session cookie is sent but not saved. A non-200 or non-JSON answer gives null, while
		// I/O errors, such as an unreadable file, are thrown to the caller.
		return toJSON(execute(post, true, false, DEFAULT_TIMEOUT));
	}

	/**
	 * GET of url + "?" + query from a third-party service; no session cookie is sent.
	 */
	public static JSONObject geoRequestForJSON(String url, String query) {
		try {
			// The cookie store is empty, so cookies the service sets are dropped. query is
			// appended as it is and must already be encoded, for example by toParamUrl.
			return toJSON(execute(new HttpGet(url + "?" + query), false, false, DEFAULT_TIMEOUT));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Document getResponseForDom(String url) {
		try {
			byte[] xml = execute(new HttpGet(url), false, false, DEFAULT_TIMEOUT);
			if (xml == null) {
				return null;
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Map<String, String> toParam(Object cond) {
		return toParam(cond, false);
	}

	/**
	 * One parameter per declared field of cond that has a getter ("get" + capitalised field name),
	 * named as the field. Nulls are left out, and so are numeric zeros and "" unless putZero is
	 * true; booleans are always sent.
	 */
	public static Map<String, String> toParam(Object cond, boolean putZero) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (cond == null) {
			return params;
		}
		Class<?> clz = cond.getClass();
		Field[] fields = clz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			try {
				// getMethod finds only public methods, so a field with a private or "is"-named
				// getter falls into the catch and is skipped. Only fields declared on cond's own
				// class are read, not inherited ones.
				Method get = clz.getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1));
				Object v = get.invoke(cond);
				if (v == null) {
					continue;
				}
				// For a Relation with key "li", cursor 0 and count 20, the result is {key=li,
				// count=20}; with putZero true, cursor=0 is sent too. A Boolean is not a Number,
				// so false is never dropped.
				if (!putZero && ((v instanceof Number && ((Number) v).doubleValue() == 0) || "".equals(v))) {
					continue;
				}
				params.put(name, String.valueOf(v));
			} catch (Exception e) {
				// a field without a getter is not sent
			}
		}
		return params;
	}

	/**
	 * A single-field form: toParam("user_id", 42) gives {user_id=42}. Here a 0 is kept, unlike in
	 * toParam(cond).
	 */
	public static Map<String, String> toParam(String name, long value) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(name, String.valueOf(value));
		return params;
	}

	/**
	 * toParam(cond) as a URL query string, UTF-8 encoded.
	 */
	public static String toParamUrl(Object cond) {
		StringBuilder sb = new StringBuilder();
		try {
			// Uses toParam(cond) without putZero, so zeros and "" are dropped here too.
			for (Map.Entry<String, String> e : toParam(cond).entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder turns spaces into "+" and "," into "%2C": latlng "31.2,121.4" becomes
				// latlng=31.2%2C121.4.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private static String serverUrl(String path) {
		// No separator is added, so either the resource text or path must carry the slash.
		return CloudApp.getContext().getString(R.string.auto_server) + path;
	}

	/**
	 * The body of a 200 answer, else null. With session the stored cookies are sent, and with
	 * saveSession those the answer sets are stored.
	 */
	private static byte[] execute(HttpUriRequest request, boolean session, boolean saveSession, int timeout) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpConnectionParams.setConnectionTimeout(client.getParams(), DEFAULT_TIMEOUT);
			// Only the read timeout follows the argument; a long poll passing 180000 waits up to
			// three minutes between packets.
			HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
			request.setHeader("User-Agent", ((CloudApp) CloudApp.getContext()).getUserAgentString());
			// The store starts empty when session is false, or when the file is missing or holds
			// something else, so the first login starts without cookies.
			BasicCookieStore cookies = new BasicCookieStore();
			if (session) {
				Object stored = LocalPersistenceHelper.readObjectFromFile(COOKIE_FILE);
				if (stored instanceof BasicCookieStore) {
					cookies = (BasicCookieStore) stored;
				}
			}
			client.setCookieStore(cookies);
			HttpResponse response = client.execute(request);
			// The body is read in full before the status is checked, which also consumes the
			// response.
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			if (saveSession) {
				// Saved before the status check, so cookies set by a non-200 answer are stored
				// too; the store holds the loaded cookies plus the new ones.
				saveCookies(cookies);
			}
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} finally {
			// Each call owns its client, so nothing is pooled between requests, and the shutdown
			// runs even after an exception.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * static synchronized, so two answers that save at the same moment write the file one after
	 * the other.
	 */
	private static synchronized void saveCookies(BasicCookieStore cookies) {
		LocalPersistenceHelper.writeObjectToFile(cookies, COOKIE_FILE);
	}

	private static JSONObject toJSON(byte[] body) {
		// A body that is not a JSON object, such as an HTML error page or a JSON array, fails in
		// the constructor below and gives null.
		if (body == null) {
			return null;
		}
		try {
			return new JSONObject(new String(body, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
