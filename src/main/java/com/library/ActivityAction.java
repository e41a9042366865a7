/*
 * Static helpers that act on an Activity passed in by the caller. They cover back navigation,
 * sending the app behind the home screen, launching a photo picker after camera permission checks,
 * reading the device id and account name, checking installed packages and declared permissions,
 * and reading intent extras once. The photo picker gets its listener and mode through static
 * fields on PickPhotoActivity, which are set before it starts. SetDbtorEventHandler stores a
 * shared handler and wakes a thread waiting on the "DbtorReceiver" string's monitor.
 */
package com.library;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.library.Distributor.DbtorEvent;
import com.library.gcmandroid.Notification;
import com.library.pickphoto.IPickPhotoResult;
import com.library.pickphoto.PickPhotoActivity;

import java.lang.reflect.Method;

public class ActivityAction {
	public static DbtorEvent dbtorEvent = null;

	public static void OnBackpressed(Activity activity) {
		activity.onBackPressed();
	}

	/**
	 * The activity is not finished; starting the home screen in a new task only moves the app to
	 * the background.
	 */
	public static void QuitApplication(Activity activity) {
		Notification.logToSdcard("ActivityAction", "QuitApplication: " + activity.getClass().toString(), null);
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(startMain);
	}

	public static void PickPhotoFromGallery(Activity activity, IPickPhotoResult
		iPickPhotoListener, boolean getPhotoFromCamera) {
		// **** Versions 23+ ****
		boolean accessCamera = false;
		// On API 23+ the runtime grant is read through reflection and parsed from the returned
		// value's text. If reflection throws, accessCamera stays false, no callback fires and the
		// picker is not started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				Method methodCheckPermission = Activity.class.getMethod("checkSelfPermission", String.class);
				Object resultObj = methodCheckPermission.invoke(activity, Manifest.permission.CAMERA);
				int result = Integer.parseInt(resultObj.toString());
				if (result == PackageManager.PERMISSION_GRANTED) {
					accessCamera = true;
				} else {
					// A denial is reported to the listener and the picker is not started.
					iPickPhotoListener.onPickPhotoFail("CAMERA_FAIL_GRAND_PERMISSION");
				}

			}catch (Exception e){}
		} else { // **** Versions < 23 ****
			accessCamera = true;
		}

		// Both a runtime grant and a CAMERA entry in the manifest are required, even when
		// getPhotoFromCamera is false.
		if(hasPermissionInManifest(activity, Manifest.permission.CAMERA) && accessCamera) {
			Log.e("CheckPermission", "hasPermissionInManifest true");
			// These static fields hand the listener and mode to PickPhotoActivity, so they must be
			// set before startActivity.
			PickPhotoActivity.iPickPhotoListener = iPickPhotoListener;
			PickPhotoActivity.getPhotoFromCamera = getPhotoFromCamera;
			activity.startActivity(new Intent(activity.getApplicationContext(), PickPhotoActivity.class));
		}
	}

	public static String getImei(Activity activity){
		TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Returns the first account's name unless a "com.google" account exists, whose name then wins;
	 * for example, accounts [a (other), b (com.google)] give "b". With no accounts the result is
	 * "".
	 */
	public static String GetDeviceAccount(Activity activity){
		String token = "";
	    AccountManager acc = AccountManager.get(activity);
	    Account[] accounts = acc.getAccounts();

	    for(int i = 0; i < accounts.length; i++) {
	        if(i==0)
				token = accounts[i].name;

	        if(accounts[i].type.equals("com.google")){
				token = accounts[i].name;
	        	break;
			}
	    }
		return token;
	}
	
	public static boolean isAppInstalled(Activity activity, String packageName) {
	    PackageManager packageManager = activity.getPackageManager();
	    boolean app_installed = false;
    	try {
	        // getPackageInfo throws NameNotFoundException for an unknown package, so reaching the
	        // next line means it is installed.
	        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	    }
	    return app_installed ;
	}

	/**
	 * Compares against the permissions this app's own package requests, with an exact,
	 * case-sensitive match; returns false when none are declared or the lookup fails.
	 */
	public static boolean hasPermissionInManifest(Context context,String permissionName) {
		String packageName = context.getPackageName();
		Log.e("CheckPermission", "hasPermissionInManifest");
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			final String[] declaredPermissions = packageInfo.requestedPermissions;
			if (declaredPermissions != null && declaredPermissions.length > 0) {
				for (String p : declaredPermissions) {
					if (p.equals(permissionName)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	
	public static String getExtra(Activity activity, String name)
	{
		Intent intent = activity.getIntent();
		Bundle extra = intent.getExtras();
		String string = "";
		// The extra is removed after reading, so a second call for the same name returns "", the
		// same as when it was never present.
		if (extra != null && extra.containsKey(name)) {
			string = extra.getString(name);
			intent.removeExtra(name);
		}
		return string;
	}

	//////////////////////////////////////////////////////
	// Dbtor Receive
	public static void SetDbtorEventHandler(DbtorEvent handler) {
		// The handler is assigned before notify so the woken thread sees it; notify must be called
		// while holding that string's monitor, hence the synchronized block.
		dbtorEvent = handler;
		synchronized ("DbtorReceiver") {
			"DbtorReceiver".notify();
		}
	}
}
