/*
 * Runs each HTTP request on a new thread and hands the body or the failure to the listener on the
 * main thread. openUrl encodes the parameters and sends them as a query or as a form body, then
 * reads the reply as UTF-8 text. Any reply code but 200 becomes an IOException, and request turns
 * that into a ZenException.
 */
package com.lannoria.platform.common.net;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP off the main thread; the listener hears of the reply on the main thread.
 */
public class AsyncZenRunner {

	/**
	 * @param method "GET" puts the parameters in the query string, "POST" in a form body
	 * @param listener may be null, which drops the reply
	 */
	public static void request(final String url, final NetworkParameters params, final String method,
			final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				ZenException error = null;
				try {
					result = openUrl(url, params, method);
				} catch (IOException e) {
					// The ZenException keeps only the exception's text, not its cause.
					error = new ZenException(e.toString());
				}
				if (listener != null) {
					// Copied into finals so the main-thread runnable can read them.
					final String reply = result;
					final ZenException failure = error;
					BaseHelper.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (failure != null) {
								listener.onError(failure);
							} else {
								listener.onComplete(reply);
							}
						}
					});
				}
			}
		}).start();
	}

	static String openUrl(String url, NetworkParameters params, String method) throws IOException {
		String query = encode(params);
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) {
			// Uses '&' when the URL already has a query: a?x=1 plus k=v gives a?x=1&k=v.
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds each for connecting and for reading.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod(method);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		return BaseHelper.readString(conn.getInputStream());
	}

	private static String encode(NetworkParameters params) throws IOException {
		StringBuilder query = new StringBuilder();
		// Keys and values are encoded as UTF-8 and joined in their stored order; with no
		// parameters the result is an empty string.
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(params.getValue(i), "UTF-8"));
		}
		return query.toString();
	}
}
