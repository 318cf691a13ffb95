/*
 * Opens a GET connection for an encoded URL and fails on any status but 200; for JSON it reads the
 * whole body into memory and decodes it as UTF-8 text.
 */
package com.galnelor.iticketnet.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the server's addresses. Callers put names and search text into URLs as they are, so
 * spaces and non-ASCII characters are sent percent-encoded as UTF-8.
 */
public class HttpClient {

	public JSONObject getJSONObject(String url) throws HttpException {
		InputStream is = getStream(url);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
			// I/O and JSON parse failures both surface as HttpException, so callers see one
			// checked type.
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			throw new HttpException(e);
		} catch (JSONException e) {
			throw new HttpException(e);
		}
	}

	/**
	 * The body of a 200 reply; any other status throws HttpRequestException.
	 */
	public InputStream getStream(String url) throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(encode(url)).openConnection();
			int statusCode = conn.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new HttpRequestException("HTTP " + statusCode + ": " + url, statusCode);
			}
			return conn.getInputStream();
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}

	private static String encode(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			// Bytes of 0x80 and above are negative in Java; these and the space are written as
			// %XX, e.g. a space gives %20 and byte -28 gives %E4. Other characters, "%" included,
			// pass unchanged.
			if (b < 0 || b == ' ') {
				sb.append('%').append(String.format("%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}
}
