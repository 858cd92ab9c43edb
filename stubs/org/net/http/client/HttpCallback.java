package org.net.http.client;

/**
 * Stand-in for the HTTP client library's callback: receives the answer of a
 * {@link HttpRequester#get} call on the main thread. Both methods do nothing
 * by default; subclasses override what they need.
 */
public class HttpCallback {

	/** Called with the body of a 2xx answer and the url that was requested. */
	public void onSuccess(String result, String url) {
	}

	/** Called when the request failed; the reason contains the requested url. */
	public void onFailure(String reason) {
	}
}
