/*
 * Exercises ActivityAction's Unity-facing calls under Robolectric against a plain Activity
 * launched with a level extra: back and quit handling, device queries, the photo picker round trip
 * through PickPhotoActivity, and the install-referrer hand-off in Distributor. Picker outcomes
 * land in results as success:path or fail:reason, so assertions read the listener's calls in
 * order.
 */
package com.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.library.pickphoto.IPickPhotoResult;
import com.library.pickphoto.PickPhotoActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityActionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();
	private final IPickPhotoResult listener = new IPickPhotoResult() {
		public void onPickPhotoSuccess(String path) {
			results.add("success:" + path);
		}

		public void onPickPhotoFail(String reason) {
			results.add("fail:" + reason);
		}
	};
	private Activity activity;

	@Before
	public void setUp() {
		// dbtorEvent is static, so it is cleared before each test; the referrer test needs to
		// start with no handler.
		ActivityAction.dbtorEvent = null;
		activity = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("level", "7")).setup().get();
	}

	@Test
	public void onBackpressedFinishesThePlainActivity() {
		ActivityAction.OnBackpressed(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitApplicationStartsHomeAsNewTaskAndLogs() throws Exception {
		// Besides sending the user home, QuitApplication is expected to log a line naming the
		// activity's class to pluginv1_log.txt on external storage.
		ActivityAction.QuitApplication(activity);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		String log = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "pluginv1_log.txt").toPath()));
		assertTrue(log.contains("QuitApplication: class android.app.Activity"));
	}

	@Test
	public void deviceQueries() {
		// The permission is granted and a device id is set, so getImei must return that exact
		// value.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", ActivityAction.getImei(activity));

		// The test's own package counts as installed and an unknown name does not; the manifest
		// checks expect the app to request CAMERA but not SEND_SMS.
		assertTrue(ActivityAction.isAppInstalled(activity, app.getPackageName()));
		assertFalse(ActivityAction.isAppInstalled(activity, "com.example.absent"));
		assertTrue(ActivityAction.hasPermissionInManifest(activity, Manifest.permission.CAMERA));
		assertFalse(ActivityAction.hasPermissionInManifest(activity, Manifest.permission.SEND_SMS));
	}

	@Test
	public void getDeviceAccountPrefersGoogleElseFirstElseEmpty() {
		// With no accounts the result is empty, and a single non-Google account is returned as is.
		// Once a com.google account exists it wins, even though it was added second.
		assertEquals("", ActivityAction.GetDeviceAccount(activity));
		AccountManager accounts = AccountManager.get(activity);
		shadowOf(accounts).addAccount(new Account("first@mail.example", "com.example.mail"));
		assertEquals("first@mail.example", ActivityAction.GetDeviceAccount(activity));
		shadowOf(accounts).addAccount(new Account("player@gmail.com", "com.google"));
		assertEquals("player@gmail.com", ActivityAction.GetDeviceAccount(activity));
	}

	@Test
	public void getExtraIsReadOnce() {
		// The level extra, 7, is returned the first time and reads as empty after that, so each
		// value is consumed once.
		assertEquals("7", ActivityAction.getExtra(activity, "level"));
		assertEquals("", ActivityAction.getExtra(activity, "level"));
	}

	/** Calls PickPhotoFromGallery as Unity does and starts the picker it asked for. */
	private PickPhotoActivity startPicker(boolean fromCamera) {
		// CAMERA is granted so that the camera case is not refused before the picker starts.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityAction.PickPhotoFromGallery(activity, listener, fromCamera);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PickPhotoActivity.class.getName(), started.getComponent().getClassName());
		// PickPhotoFromGallery hands the listener over through the static field, not through the
		// intent.
		assertSame(listener, PickPhotoActivity.iPickPhotoListener);
		// Building from the started intent runs onCreate, which asks for the gallery or camera
		// result.
		return Robolectric.buildActivity(PickPhotoActivity.class, started).setup().get();
	}

	@Test
	public void pickedGalleryPhotoReachesTheListener() throws Exception {
		PickPhotoActivity picker = startPicker(false);
		ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.intent.getData());

		byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
		Uri uri = Uri.parse("content://media/external/images/media/42");
		// The content resolver serves these bytes for the Uri, so the copy loop reads exactly them
		// and the saved file must match byte for byte.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));

		assertEquals(1, results.size());
		String path = results.get(0).substring("success:".length());
		assertArrayEquals(photo, Files.readAllBytes(new File(path).toPath()));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void cameraPhotoIsSavedToAFile() {
		PickPhotoActivity picker = startPicker(true);
		ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());

		// A 4 × 3 bitmap in the data extra is what the camera returns; it is saved as JPEG, and
		// decoding the file gives back the same size.
		Bitmap shot = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));

		Bitmap saved = BitmapFactory.decodeFile(results.get(0).substring("success:".length()));
		assertEquals(4, saved.getWidth());
		assertEquals(3, saved.getHeight());
	}

	@Test
	public void cancelledOrUnreadablePickIsAFailure() {
		PickPhotoActivity picker = startPicker(false);
		Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals("fail:PICK_PHOTO_CANCELED", results.get(0));
		assertTrue(picker.isFinishing());

		picker = startPicker(false);
		request = shadowOf(picker).getNextStartedActivityForResult().intent;
		// No stream is registered for this Uri, so the read fails and the catch reports
		// PICK_PHOTO_FAIL_READ as the second result.
		shadowOf(picker).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/404")));
		assertEquals("fail:PICK_PHOTO_FAIL_READ", results.get(1));
	}

	@Test
	public void deniedCameraIsReportedAndNothingStarts() {
		// With CAMERA denied, the failure comes back at once through the listener and no activity
		// is started.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		ActivityAction.PickPhotoFromGallery(activity, listener, true);
		assertEquals("fail:CAMERA_FAIL_GRAND_PERMISSION", results.get(0));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void referrerWaitsForTheHandler() throws Exception {
		// The first referrer arrives before any handler is set. Idling the main looper runs the
		// receiver, whose thread then waits on the shared lock.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(app.getPackageName()).putExtra("referrer", "utm_source=early"));
		shadowOf(Looper.getMainLooper()).idle();

		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Setting the handler wakes the waiting thread, which delivers the early referrer; poll
		// allows 5 s for that thread.
		ActivityAction.SetDbtorEventHandler(received::add);
		assertEquals("utm_source=early", received.poll(5, TimeUnit.SECONDS));

		// With the handler already set, a later referrer is passed on without waiting.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(app.getPackageName()).putExtra("referrer", "utm_source=late"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=late", received.poll(5, TimeUnit.SECONDS));
	}
}
