/*
 * Carries the arguments for Notification.showNotificationExtra, so the worker thread that
 * downloads the thumbnail can post the call to the main-looper Handler.
 */
package com.library.gcmandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationExtraRunnable implements Runnable {
	private final Context context;
	private final String title;
	private final String short_desc;
	private final Bitmap bitmap;
	private final JSONObject jextra;

	NotificationExtraRunnable(Context context, String title, String short_desc,
			Bitmap bitmap, JSONObject jextra) {
		this.context = context;
		this.title = title;
		this.short_desc = short_desc;
		this.bitmap = bitmap;
		this.jextra = jextra;
	}

	public void run() {
		try {
			Notification.showNotificationExtra(this.context, this.title,
					this.short_desc, this.bitmap, this.jextra);
		}
		catch (JSONException e) {
			e.printStackTrace();
			Log.v("Unity", "Exception = " + e.getMessage());
			
		}

	}
}
