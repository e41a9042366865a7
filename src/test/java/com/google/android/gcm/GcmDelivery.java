package com.google.android.gcm;

import android.content.Intent;

/** Hands a GCM service an intent as the GCM service would deliver it, on the caller's thread. */
public final class GcmDelivery {
	public static void deliver(GCMBaseIntentService service, Intent intent) {
		service.onHandleIntent(intent);
	}
}
