/*
 * Pass-through activity that notifications open. It keeps the "notify" extra, and on resume it
 * looks up com.unity3d.player.UnityPlayerNativeActivity by name, starts it in a fresh task with
 * the extra forwarded, and finishes itself. Failures are written to the external-storage log.
 */
package com.library.gcmandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EmptyTranslucentActivity extends Activity {
	String notify = null;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// When the intent has no extras, getExtras() returns null; the catch leaves notify
			// null and the launch goes ahead without it.
			notify = getIntent().getExtras().getString("notify");
		} catch (Exception e) {
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			Notification.logToSdcard("EmptyTranslucentActivity","Start UnityPlayerNativeActivity------",null);
			Class<?> class_ = Class.forName("com.unity3d.player.UnityPlayerNativeActivity");
			Intent intent = new Intent(getApplicationContext(), class_);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// CLEAR_TASK together with NEW_TASK clears the target task before the activity starts.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (notify != null){
				intent.putExtra("notify", notify);
			}
			startActivity(intent);
			// finish() runs only after a successful start; if the lookup or start throws, this
			// activity stays open.
			finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Notification.logToSdcard("EmptyTranslucentActivity","ClassNotFoundException: "+e.getMessage(),e);
		}
		catch (Exception e){
			Notification.logToSdcard("EmptyTranslucentActivity","Exception: "+e.getMessage(),e);
		}
	}
}
