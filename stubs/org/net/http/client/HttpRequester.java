package org.net.http.client;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the HTTP client library's requester: a plain GET on a
 * background thread with HttpURLConnection (proxy from the JVM's
 * http.proxyHost/http.proxyPort properties), answered on the main looper.
 */
public final class HttpRequester {
	private static final int TIMEOUT_MS = 10000;
	private static HttpRequester instance;

	private HttpRequester() {
	}

	public static synchronized HttpRequester getInstance() {
		if (instance == null) {
			instance = new HttpRequester();
		}
		return instance;
	}

	/**
	 * Fetches the url; a 2xx answer goes to cb.onSuccess(body, url), anything
	 * else to cb.onFailure(reason) with a reason starting with the url.
	 */
	public void get(final String url, final HttpCallback cb) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				fetch(url, cb);
			}
		}, "HttpRequester");
		t.setDaemon(true);
		t.start();
	}

	private static void fetch(final String url, final HttpCallback cb) {
		String body = null;
		String reason;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			if (status >= 200 && status < 300) {
				body = read(conn);
				reason = null;
			} else {
				reason = url + " " + status + " " + conn.getResponseMessage();
			}
		} catch (Exception e) {
			reason = url + " " + e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		final String result = body;
		final String failure = reason;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (failure == null) {
					cb.onSuccess(result, url);
				} else {
					cb.onFailure(failure);
				}
			}
		});
	}

	private static String read(HttpURLConnection conn) throws java.io.IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}
}
