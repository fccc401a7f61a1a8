/*
 * Stand-in for the Facebook SDK's response parsing, part of the sign-in and posting stand-in.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/**
	 * The response as a JSON object, or a FacebookError when it reports an error.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			// Type and message are joined into one message here; the SDK keeps the type apart.
			throw new FacebookError(error.optString("type") + ": " + error.optString("message"));
		}
		return json;
	}
}
