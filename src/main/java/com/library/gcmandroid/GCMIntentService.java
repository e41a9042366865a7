/*
 * Receives GCM callbacks for the sender id in CommonUtilities. A new registration id goes to
 * Notification.nAction when one is set, and unregistration is passed to
 * ServerUtilities.unregister. Each incoming message's extras are flattened into one JSON object
 * and handed to Notification.showNotification, which reads the title, short_desc and optional cmd
 * keys. Deleted-message and error callbacks only log.
 */
package com.library.gcmandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.library.pluginv1.R;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The base class receives the sender id it registers for.
		super(CommonUtilities.SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		// nAction stays null until Notification.onCreate sets it; until then the id is only
		// logged.
		if (Notification.nAction!=null){
			Notification.nAction.OnRegisterIdReceived(registrationId);
		}
		Log.d(TAG, "SenderID: senderID = " + CommonUtilities.SENDER_ID);
	}

	/**
	 * Method called on device unregistred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
		ServerUtilities.unregister(context, registrationId);
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v("Unity", "GCM message onMessage");
		Bundle extras = intent.getExtras();
	    Set<String> keys = extras.keySet();
	    Iterator<String> iterate = keys.iterator(); 
		JSONObject jobj = new JSONObject();
	    while(iterate.hasNext()){
	        String key = iterate.next();
	        if (Notification.nAction != null)
				Notification.nAction.OnDebug("Extra key: "+key);
	        try{
	        	// Each extra is copied under its own key. For example, title=Hi, short_desc=Sale
	        	// and cmd={"type":3} become
	        	// {"title":"Hi","short_desc":"Sale","cmd":"{\"type\":3}"}, and showNotification
	        	// parses the cmd string again.
	        	jobj.put(key, extras.get(key));
	        }catch(JSONException e){
	        	e.printStackTrace();
	        }
	    }
	    String message = jobj.toString();
	    if (Notification.nAction != null)
			Notification.nAction.OnDebug(message);

		Log.v("Unity", "GCM message onMessage " + message);
		// No NotifyAction is passed; showNotification works from the message alone.
		Notification.showNotification(context, message,null);
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.d(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "Received recoverable error: " + errorId);
		// The base class decides whether registration is retried.
		return super.onRecoverableError(context, errorId);
	}

}
