/*
 * Stand-in for the Facebook request runner, which can't be had here. A request is answered on a
 * thread of its own, as the real runner answers, but locally: a post to a feed that carries a
 * link, made with a valid session, gets a JSON object with the new post's id; anything else gets
 * a JSON error.
 */
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncFacebookRunner {

	static final AtomicLong postIds = new AtomicLong(1000);

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					listener.onComplete(answer(graphPath, parameters, httpMethod), state);
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.toString()), state);
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	String answer(String graphPath, Bundle parameters, String httpMethod) throws JSONException {
		JSONObject answer = new JSONObject();
		if (!facebook.isSessionValid()) {
			answer.put("error", error("OAuthException", "An active access token is required."));
		} else if (!"POST".equals(httpMethod) || !graphPath.endsWith("/feed")) {
			answer.put("error", error("GraphMethodException", "Unsupported request."));
		} else if (parameters.getString("link") == null || parameters.getString("link").length() == 0) {
			answer.put("error", error("FacebookApiException", "A post needs a link."));
		} else {
			answer.put("id", "me_" + postIds.incrementAndGet());
		}
		return answer.toString();
	}

	private JSONObject error(String type, String message) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("type", type);
		error.put("message", message);
		return error;
	}

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
