/*
 * Tests the GCM side of the plug-in under Robolectric. A local HTTP server plays both the app
 * server and the image host, and GcmDelivery feeds GCMIntentService the intents the GCM service
 * would send. Assertions read back started services, stored ids, posted notifications and
 * broadcasts. setUp resets the static Notification.nAction and points CommonUtilities.SERVER_URL
 * at the local server, so each test begins with no registered callback.
 */
package com.library.gcmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gcm.GcmDelivery;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects each id handed to OnRegisterIdReceived, in order; OnDebug messages are ignored.
	 */
	private final List<String> received = new ArrayList<>();
	private final NotifyAction unity = new NotifyAction() {
		public void OnRegisterIdReceived(String regId) {
			received.add(regId);
		}

		public void OnDebug(String message) {
		}
	};
	/**
	 * Holds the request bodies the /unregister handler received, in arrival order.
	 */
	private final List<String> serverGot = new ArrayList<>();
	private HttpServer server;
	private GCMIntentService service;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		Notification.nAction = null;
		service = Robolectric.buildService(GCMIntentService.class).create().get();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Port 0 lets the system pick a free port, which is read back below for SERVER_URL and the
		// thumb link.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/thumb.png", exchange -> {
			// Serves the project's notification icon as the picture for the big-picture test.
			byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_notification.png").toPath());
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.createContext("/unregister", exchange -> {
			serverGot.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// Only the first unregister request gets 200 and later ones get 500, so one test can
			// see both the success and the failure broadcast; -1 means no response body.
			exchange.sendResponseHeaders(serverGot.size() == 1 ? 200 : 500, -1);
			exchange.close();
		});
		server.start();
		CommonUtilities.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Stopped with no delay so the next test can bind a fresh server.
		server.stop(0);
	}

	/**
	 * Installs the GCM service package first so onCreate passes the device check, then builds the
	 * player activity that Unity would host.
	 */
	private Activity unityActivity() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	private Intent registration(String extra, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
	}

	/**
	 * Pairs arguments as key, value, key, value; an odd count makes keysAndValues[i + 1] run past
	 * the end.
	 */
	private Intent message(String... keysAndValues) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		return intent;
	}

	@Test
	public void onCreateWithoutIdRegistersWithSenderId() {
		// With no stored id, onCreate returns a status naming SENDER_ID and sends a REGISTER
		// request to the GCM package, while nothing reaches OnRegisterIdReceived yet.
		String status = Notification.onCreate(unityActivity(), unity);
		assertTrue(status, status.contains(CommonUtilities.SENDER_ID));
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals(CommonUtilities.SENDER_ID, request.getStringExtra("sender"));
		assertTrue(received.isEmpty());
	}

	@Test
	public void onCreateWithoutGcmServiceReturnsTheError() {
		// The GCM package is not installed here, so onCreate returns the message of the exception
		// that checkDevice throws and starts no service.
		Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		assertEquals("Device does not have package com.google.android.gsf",
				Notification.onCreate(activity, unity));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrationReplyIsStoredAndDelivered() {
		Activity activity = unityActivity();
		Notification.onCreate(activity, unity);
		// The base service stores the registration_id before onRegistered runs, so getGCMId sees
		// reg-1 at once.
		GcmDelivery.deliver(service, registration("registration_id", "reg-1"));
		assertEquals("reg-1", Notification.getGCMId(app));
		assertEquals("[reg-1]", received.toString());

		// Clearing the started services lets the null check below prove that the second onCreate,
		// with an id stored, hands that id over again without asking for a new one.
		shadowOf(app).clearStartedServices();
		Notification.onCreate(activity, unity);
		assertEquals("[reg-1, reg-1]", received.toString());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void messagesBecomeNotifications() {
		GcmDelivery.deliver(service, message("title", "Sale", "short_desc", "Half price"));
		android.app.Notification basic = shadowOf(notifications).getNotification(0);
		assertEquals("Sale", basic.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Half price", basic.extras.getString(android.app.Notification.EXTRA_TEXT));

		// A cmd with type 3 is posted under notification id 3. Its tap intent carries the whole
		// message as JSON in the notify extra.
		GcmDelivery.deliver(service, message("title", "Gift", "short_desc", "Open it", "cmd", "{\"type\":3}"));
		android.app.Notification extra = shadowOf(notifications).getNotification(3);
		String notify = shadowOf(extra.contentIntent).getSavedIntent().getStringExtra("notify");
		assertTrue(notify, notify.contains("\"cmd\":{\"type\":3}") && notify.contains("\"title\":\"Gift\""));

		// A cmd that is not valid JSON falls back to id 0, with the title used as the text too.
		GcmDelivery.deliver(service, message("title", "Broken", "short_desc", "x", "cmd", "{type"));
		android.app.Notification fallback = shadowOf(notifications).getNotification(0);
		assertEquals("Broken", fallback.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Broken", fallback.extras.getString(android.app.Notification.EXTRA_TEXT));

		notifications.cancelAll();
		// Without a title nothing is posted; calling cancelAll first makes the size check count
		// only this message.
		GcmDelivery.deliver(service, message("short_desc", "no title"));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void thumbIsDownloadedForABigPicture() throws Exception {
		String thumb = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png";
		GcmDelivery.deliver(service, message("title", "New map", "short_desc", "Look",
				"cmd", "{\"type\":5,\"thumb\":\"" + thumb + "\"}"));
		// The picture arrives after deliver returns. The test therefore waits up to 100 × 50 ms =
		// 5 s for notification 5, running posted main-thread work on each turn.
		for (int i = 0; i < 100 && shadowOf(notifications).getNotification(5) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		android.app.Notification big = shadowOf(notifications).getNotification(5);
		assertTrue(big.extras.containsKey(android.app.Notification.EXTRA_PICTURE));
	}

	@Test
	public void otherGcmEventsAreHandledWithoutNotifying() {
		// deleted_messages goes to onDeletedMessages with 4, SERVICE_NOT_AVAILABLE goes to
		// onRecoverableError, and any other error goes to onError; none of them posts a
		// notification.
		Intent deleted = message("message_type", "deleted_messages", "total_deleted", "4");
		GcmDelivery.deliver(service, deleted);
		GcmDelivery.deliver(service, registration("error", "SERVICE_NOT_AVAILABLE"));
		GcmDelivery.deliver(service, registration("error", "INVALID_SENDER"));
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(service.onRecoverableError(app, "SERVICE_NOT_AVAILABLE"));
	}

	@Test
	public void tappedNotificationOpensThePlayerWithNotify() {
		// Acts out a tap on a notification: the activity must pass notify on to the player in a
		// new task and finish itself.
		Intent tap = new Intent(app, EmptyTranslucentActivity.class).putExtra("notify", "{\"title\":\"Gift\"}");
		Activity empty = Robolectric.buildActivity(EmptyTranslucentActivity.class, tap).setup().get();
		Intent player = shadowOf(empty).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("{\"title\":\"Gift\"}", player.getStringExtra("notify"));
		assertTrue((player.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(empty.isFinishing());
	}

	@Test
	public void unregistrationTellsTheServerAndBroadcastsTheOutcome() {
		// The unregistered reply makes the base service clear the stored id and call
		// onUnregistered with the old one. The server then receives that id form-encoded, with the
		// space in reg 2 becoming +.
		GcmDelivery.deliver(service, registration("registration_id", "reg 2"));
		GcmDelivery.deliver(service, registration("unregistered", "com.library.pluginv1"));
		assertEquals("[regId=reg+2]", serverGot.toString());
		assertEquals("", Notification.getGCMId(app));

		// This is the server's second request, so it gets 500. Its broadcast is the failure one at
		// index 1, after the success broadcast from the first unregistration.
		ServerUtilities.unregister(app, "reg-3");
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, broadcasts.get(0).getAction());
		assertEquals("Device unregistered from server: reg 2",
				broadcasts.get(0).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
		assertEquals("Could not unregister device from server: Post failed with error code 500",
				broadcasts.get(1).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
	}

	@Test
	public void logEntriesAreAppended() throws Exception {
		// Two writes go to the same file; finding both tags shows the second appended rather than
		// overwrote. The exception's class and message and today's date appear as well.
		Notification.logToSdcard("First", "one", null, "test_log.txt");
		Notification.logToSdcard("Second", "two", new IllegalStateException("boom"), "test_log.txt");
		String log = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "test_log.txt").toPath()));
		assertTrue(log.contains("TAG:First"));
		assertTrue(log.contains("TAG:Second"));
		assertTrue(log.contains("java.lang.IllegalStateException: boom"));
		assertTrue(log.contains(Notification.getDateString("dd/MM/yyyy")));
	}
}
