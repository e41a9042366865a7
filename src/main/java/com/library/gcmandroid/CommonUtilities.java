package com.library.gcmandroid;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	// GCM sender id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// The app server's address, set by the host before GCM unregistration reaches ServerUtilities
	public static String SERVER_URL = "YOUR_SERVER_URL";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "CommonUtilities";

	static final String EXTRA_MESSAGE = "message";
	/**
	 * Receivers of displayMessage must register for this exact action and read the text from the
	 * EXTRA_MESSAGE extra.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.androidhive.pushnotifications.DISPLAY_MESSAGE";
	
	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
