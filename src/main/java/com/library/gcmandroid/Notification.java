/*
 * Sets up GCM registration and turns GCM message JSON into system notifications, and appends log
 * entries to a file on external storage. onCreate stores a NotifyAction in the static nAction,
 * which GCMIntentService also reads, then reports an existing registration id or starts
 * registration. showNotification picks one of three paths. Without "cmd" it posts a basic
 * notification. With "cmd" but no "thumb" it posts an extra notification at once. With "thumb" it
 * downloads the image on a worker thread and posts the notification back on the main looper
 * through NotificationExtraRunnable. Tapping any of these notifications opens
 * EmptyTranslucentActivity.
 */
package com.library.gcmandroid;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.library.pluginv1.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
	public final static String TAG = "Notification";
	/**
	 * Shared with GCMIntentService; null until onCreate runs.
	 */
	public static NotifyAction nAction = null;

	public static String onCreate(Activity activity, NotifyAction notifyAction) {
		String str = "";
		sendNotify("Init Action, Context, Handle ... !");
		// Assigned before the GCM checks, so it is set even when a check throws and the method
		// returns early.
		nAction = notifyAction;
		sendNotify("Init Action, Context, Handle done !");
		Context context = activity.getApplicationContext();
		// Make sure the device has the proper dependencies.
		try {
			// If either check throws, its message is returned in place of the status string and
			// registration is skipped.
			GCMRegistrar.checkDevice(context);
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(context);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}

		// Get GCM registration id
		String regId = GCMRegistrar.getRegistrationId(context);
		Log.d(TAG, "regId existing: " + regId);


		// Check if regid already presents
		if (regId != null && !regId.equals("")) {
			if (nAction!=null){
				nAction.OnRegisterIdReceived(regId);
			}
			str = "nAction executed: "+(nAction != null)+", regId = "+(regId==null?"null":regId);
		} else {
			Log.d(TAG, "regId not existing: "+regId);
			GCMRegistrar.register(context, CommonUtilities.SENDER_ID);
			str = "regId is "+((regId==null)?"null":("empty, have to register with senderid = "+CommonUtilities.SENDER_ID));
		}
		return str;
	}
	
	protected static void onDestroy(){
	}

	public static String getGCMId(Context context) {
		return GCMRegistrar.getRegistrationId(context);
	}

//--------------------------------------------------------------------------------------------------------------------------------
	private static void showNotificationBasic(Context context,String title,String short_desc){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText(short_desc).setAutoCancel(true);

		Intent resultIntent = new Intent(context,
				EmptyTranslucentActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Both builders use request code 0 for the same activity, so with FLAG_UPDATE_CURRENT a
		// new PendingIntent replaces the extras of an existing matching one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		Log.v("Unity", "showNotificationBasic "+title);
		android.app.Notification noti = mBuilder.build();
		// Sound and vibration are added to the defaults after build(), on top of what the builder
		// set.
		noti.defaults |= android.app.Notification.DEFAULT_SOUND;
		noti.defaults |= android.app.Notification.DEFAULT_VIBRATE;
		int notificationId = 0;
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		Log.v("Unity", "showNotificationBasic "+title);
		mNotificationManager.notify(notificationId, noti);
	}
	
	/**
	 * jextra must hold an integer "type", which becomes the notification id; notifications of the
	 * same type replace each other, so two with type 3 leave one visible. If "type" is missing,
	 * getInt throws before notify and nothing is shown.
	 */
	static void showNotificationExtra(Context context,String title,String short_desc,Bitmap bitmap,JSONObject jextra) throws JSONException{
		Log.v("Unity", "showNotificationExtra start");
		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.ic_notification);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(largeIcon).setContentTitle(title)
				.setContentText(short_desc).setAutoCancel(true);
		Log.v("Unity", "showNotificationExtra start 1");
		// Big-picture style, a timestamp and maximum priority apply only when a thumbnail bitmap
		// is available.
		if (bitmap != null) {
			mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setPriority(android.app.Notification.PRIORITY_MAX);
		}
		Log.v("Unity", "showNotificationExtra start 3");
		Intent resultIntent = new Intent(context, EmptyTranslucentActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The forwarded payload nests cmd as an object, for example
		// {"title":"Hi","short_desc":"Sale","cmd":{"type":3}}. EmptyTranslucentActivity passes it
		// on unchanged.
		resultIntent.putExtra("notify", 
			new JSONObject().put("title",title)
			.put("short_desc",short_desc)
			.put("cmd",jextra).toString()
			);

		Log.v("Unity", "showNotificationExtra start 4");

		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.v("Unity", "showNotificationExtra start 5");
		android.app.Notification noti = mBuilder.build();
		noti.defaults |= android.app.Notification.DEFAULT_SOUND;
		noti.defaults |= android.app.Notification.DEFAULT_VIBRATE;

		mNotificationManager.notify(jextra.getInt("type"), noti);
	}
	
	/**
	 * Does network I/O, so it must run off the main thread; the caller uses a worker thread.
	 * Returns null on any IOException, including a malformed URL, or when the stream cannot be
	 * decoded.
	 */
	static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
	    try {
	        URL url = new URL(src);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	    } catch (IOException e) {
	    } finally {
	        if (connection != null) {
	            connection.disconnect();
	        }
	    }
        return bitmap;
	}
	
	public static void onLogout(){
	}
	
	public static void showNotification(final Context context,
			String message,NotifyAction notifyAction) {
		sendNotify("showNotification........");
		Log.v("Unity", "showNotification " + message);
		
		// The Handler is bound to the main looper so the notification posted after the download is
		// built on the main thread.
		Context mContext = context.getApplicationContext();
		final Handler mHandle = new Handler(mContext.getMainLooper());
		sendNotify("showNotification@Context: " + ((mContext == null)?"null":mContext));
		sendNotify("showNotification@mHandle: " + ((mHandle == null)?"null":mHandle));
		sendNotify("showNotification@Activity: " + ((context == null)?"null":context)+ ", message: "+message);
		try {
			// Missing "title" or "short_desc" throws JSONException and jumps to the fallback
			// below.
			JSONObject jobj = new JSONObject(message);
			final String title = jobj.getString("title");
			final String short_desc = jobj.getString("short_desc");
			Log.v("Unity", "title" + " : " + title + "short_desc"+ ": " + short_desc);
			if (!jobj.has("cmd")) {
				Log.v("Unity", "showNotification check cmd" + message);
				showNotificationBasic(mContext, title, short_desc);
				return;
			}
			// "cmd" is read as a string and parsed again as JSON, matching how GCMIntentService
			// stores extras as text.
			JSONObject jextra = new JSONObject(jobj.getString("cmd"));
			if (!jextra.has("thumb")) {
				Log.v("Unity", "cmd ko co thumb");
				showNotificationExtra(mContext,title,short_desc,null,jextra);
				return;
			}
			
			final String murl = jextra.getString("thumb");
			
			// Download the thumbnail off the main thread, then post the notification back to it.
			Thread mThread = new Thread() {
				public void run() {
					Bitmap bitmap = getBitmapFromURL(murl);
					// The bitmap may be null; the extra notification is then posted without a
					// picture.
					mHandle.post(new NotificationExtraRunnable(context, title, short_desc, bitmap, jextra));
				}
			};
			mThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
			// Fallback: if "title" parses, a basic notification shows the title as both title and
			// text; if it does not, nothing is shown.
			try {
				JSONObject jobj = new JSONObject(message);
				String title = jobj.getString("title");
				showNotificationBasic(mContext, title, title);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * Both overloads are static synchronized, so they lock Notification.class and appends from
	 * different threads do not interleave.
	 */
	public static synchronized void logToSdcard(String TAG,String message,Exception ex){
		logToSdcard(TAG, message, ex, "pluginv1_log.txt");
	}
	public static synchronized void logToSdcard(String TAG,String message,Exception ex,
			String fileName) {
		// Each entry adds two blank lines, a banner with the date, a TAG line, the message and an
		// optional stack trace. IOExceptions are only logged.
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), fileName);
		FileWriter writer = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			writer = new FileWriter(file, true);
			writer.append(System.getProperty("line.separator"));
			writer.append(System.getProperty("line.separator"));
			writer.append("**************** " + Notification.getDateString("dd/MM/yyyy HH:mm")
					+ " *******************");
			writer.append(System.getProperty("line.separator"));
			writer.append("TAG:" + TAG);
			writer.append(System.getProperty("line.separator"));
			writer.append(message);
			writer.append(System.getProperty("line.separator"));
			
			if (ex != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				String stacktrace = sw.toString();
				writer.append(stacktrace);
			}
			writer.flush();
		} catch (IOException e) {
			Log.e(TAG, "Error@logToSdcard:" + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "Error@logToSdcard:" + e.getMessage());
				}
			}
		}
	}

	public static String getDateString(String pattern) {
		Date dateNow = new Date();
		// A new formatter per call means no SimpleDateFormat instance is shared between threads;
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(dateNow);
	}

	/**
	 * Ignores its argument and always returns "cached", so the diagnostic calls above have no
	 * effect.
	 */
	public static String sendNotify(String message) {
		return "cached";
	}
}
