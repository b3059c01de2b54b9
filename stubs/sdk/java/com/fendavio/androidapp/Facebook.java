// Stand-in for the Facebook Android SDK's Facebook class (stubs/, see README.md).
package com.fendavio.androidapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's Facebook class: a sign-in service held in memory.
 * authorize signs in at once with a new access token; dialog("stream.publish") keeps the post and
 * answers with its post_id; request(id) gives a kept post back as JSON; logout ends the session.
 * Errors are answered as JSON that Util.parseJson throws as a FacebookError.
 */
public class Facebook {
	private static final Set<String> SESSIONS = Collections.synchronizedSet(new HashSet<String>());
	private static final Map<String, Bundle> POSTS = Collections.synchronizedMap(new LinkedHashMap<String, Bundle>());

	private String appId;
	private String accessToken;

	/**
	 * Receives the result of authorize and dialog.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * The published posts by post_id, each with the parameters it was published with.
	 */
	public static Map<String, Bundle> getPosts() {
		return POSTS;
	}

	/**
	 * Signs in for the app at once and answers listener.onComplete with the "access_token".
	 */
	public void authorize(Activity activity, String applicationId, String[] permissions,
			DialogListener listener) {
		// No login screen is shown and activity and permissions are ignored, unlike the SDK, which
		// asks the user first; listener is answered before authorize returns.
		appId = applicationId;
		accessToken = UUID.randomUUID().toString();
		SESSIONS.add(accessToken);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Runs the dialog for action; "stream.publish" keeps parameters as a post and answers
	 * listener.onComplete with its "post_id".
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		// No dialog is shown either; the SDK opens a web dialog for any action, while this stub
		// handles only "stream.publish".
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("Error processing access token.", 190));
		} else if (!"stream.publish".equals(action)) {
			listener.onError(new DialogError("Unknown dialog: " + action));
		} else {
			String postId = String.valueOf(POSTS.size() + 1);
			POSTS.put(postId, new Bundle(parameters));
			Bundle values = new Bundle();
			values.putString("post_id", postId);
			listener.onComplete(values);
		}
	}

	/**
	 * The post with the id graphPath as JSON: its parameters and "id"; or an error.
	 */
	public String request(String graphPath) {
		// No network call is made and nothing is thrown, unlike the SDK's request, which declares
		// MalformedURLException and IOException.
		if (!isSessionValid()) {
			return error(190, "Error processing access token.");
		}
		Bundle post = POSTS.get(graphPath);
		if (post == null) {
			return error(100, "Unknown path: " + graphPath);
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		for (String key : post.keySet()) {
			fields.put(key, post.getString(key));
		}
		fields.put("id", graphPath);
		return new JSONObject(fields).toString();
	}

	/**
	 * Ends the session: "true"; without a signed-in app, an "Invalid API key" error.
	 */
	public String logout(Context context) {
		if (appId == null) {
			return error(101, "Invalid API key");
		}
		SESSIONS.remove(accessToken);
		appId = null;
		accessToken = null;
		return "true";
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * Private here, and tokens never expire, unlike the SDK's public isSessionValid, which also
	 * checks the expiry time.
	 */
	private boolean isSessionValid() {
		return accessToken != null && SESSIONS.contains(accessToken);
	}

	private static String error(int code, String message) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("error_code", code);
		fields.put("error_msg", message);
		return new JSONObject(fields).toString();
	}
}
