package com.library.gcmandroid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app's server at CommonUtilities.SERVER_URL.
 */
public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";

	/**
	 * Tells the server to drop the registration id. This is a blocking network call, so it must run
	 * off the main thread. The outcome is broadcast with CommonUtilities.displayMessage.
	 */
	static void unregister(Context context, String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		try {
			post(CommonUtilities.SERVER_URL + "/unregister", "regId=" + URLEncoder.encode(regId, "UTF-8"));
			CommonUtilities.displayMessage(context, "Device unregistered from server: " + regId);
		} catch (IOException e) {
			CommonUtilities.displayMessage(context, "Could not unregister device from server: " + e.getMessage());
		}
	}

	private static void post(String endpoint, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			conn.disconnect();
		}
	}
}
