/*
 * Walks through the plug-in the way the Unity side uses it, printing each result instead of
 * asserting. It registers for GCM through Notification.onCreate and feeds the service a
 * registration reply and a message as the GCM service would. It then reads back the stored id and
 * the posted notification, and queries the device account and an installed package. The
 * registration reply comes before getGCMId so there is an id to print.
 */
package com.library;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gcm.GcmDelivery;
import com.library.gcmandroid.GCMIntentService;
import com.library.gcmandroid.Notification;
import com.library.gcmandroid.NotifyAction;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays Unity's part (and the GCM service's replies) against the plug-in. Run it
 * alone with: mvn -B -ntp test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// Installs the GCM service package so GCMRegistrar.checkDevice finds it and onCreate can
		// go on to register.
		PackageInfo gcmService = new PackageInfo();
		gcmService.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gcmService);
		Activity player = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

		String status = Notification.onCreate(player, new NotifyAction() {
			public void OnRegisterIdReceived(String regId) {
				System.out.println("Unity OnRegisterIdReceived: " + regId);
			}

			public void OnDebug(String message) {
				System.out.println("Unity OnDebug: " + message);
			}
		});
		System.out.println("Notification.onCreate: " + status);

		// deliver calls onHandleIntent directly, so each reply is fully handled before the next
		// line runs.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		GcmDelivery.deliver(service, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "example-registration-id"));
		System.out.println("Notification.getGCMId: " + Notification.getGCMId(player));
		GcmDelivery.deliver(service, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Daily reward").putExtra("short_desc", "Your chest is ready"));
		// Reads notification id 0, the id that NotificationTest shows a message without cmd is
		// posted under.
		android.app.Notification posted = shadowOf((NotificationManager)
				app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		System.out.println("Posted notification: " + posted.extras.getString(android.app.Notification.EXTRA_TITLE)
				+ " / " + posted.extras.getString(android.app.Notification.EXTRA_TEXT));

		// A com.google account is added so GetDeviceAccount has a Google account to prefer.
		shadowOf(AccountManager.get(player)).addAccount(new Account("player@gmail.com", "com.google"));
		System.out.println("ActivityAction.GetDeviceAccount: " + ActivityAction.GetDeviceAccount(player));
		System.out.println("ActivityAction.isAppInstalled(com.android.vending): "
				+ ActivityAction.isAppInstalled(player, "com.android.vending"));
	}
}
