/*
 * Receives GCM push events, logs each one, and passes registration ids and message payloads to
 * native callbacks. For a message, onMessage reads the "message" extra and turns the issue and
 * news counts in it into status-bar text. It posts a notification that relaunches the app, then
 * gives the raw payload to native code. The sender id that GCM asks for comes from the static
 * senderId field, which code outside this class fills in.
 */
package ru.obrilin.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Locale;

import ru.melteria.jkh.R;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "MPS_NOTIF";

	public GCMIntentService() {
		super();
		Log.v(TAG, "JAVA | GCMIntentService, Start SERVICE");
	}

	/**
	 * getSenderIds reads this at each registration, so it has to be assigned before registration
	 * starts.
	 */
	static public String senderId = "";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "JAVA | GCMIntentService, Device registered: " + registrationId);
		try {
			// If the native library is not loaded, this throws UnsatisfiedLinkError, which is only
			// logged.
			native_onRegisteredCallback(registrationId);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "JAVA | GCMIntentService, Failed callback");
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "JAVA | GCMIntentService, Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String msg = (String) intent.getExtras().getCharSequence("message");

		Log.i(TAG, "JAVA | GCMIntentService, Received new message: " + msg);

		// The notification is posted before the native callback, so it stays even if that callback
		// fails to link. Other exceptions, such as one from a malformed payload, are not caught
		// here.
		try {
			notificationToStatusBar(context, msg);
			native_onMessageCallback(msg);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "JAVA | GCMIntentService, Failed callback");
		}

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "JAVA | GCMIntentService, Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "JAVA | GCMIntentService, Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "JAVA | GCMIntentService, Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		Log.i(TAG, "JAVA | GCMIntentService.getSenderIds(): senderId=" + senderId);
		return new String[] { senderId };
	}

	private static void notificationToStatusBar(Context context, String msg) {
		Log.i(TAG, "JAVA | GCMIntentService, notificationToStatusBar: " + msg);
		// Nothing new to show: the earlier notification stays.
		String text = computeNotificationText(msg);
		// The text is empty when both counts are zero or when the charset conversion failed.
		if (text.equals("")) {
			return;
		}
		Notification n = new Notification(R.drawable.ic_stat_notify, text, System.currentTimeMillis());
        // Removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        PackageManager pm = context.getPackageManager();
		Intent appStartIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		// Brings back the launcher activity if it is already on top, instead of stacking a new
		// copy.
		appStartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		n.setLatestEventInfo(context,
                             context.getString(R.string.app_name),
                             text,
				PendingIntent.getActivity(context, 0, appStartIntent, 0));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one.
		nm.notify(0, n);

	}

	static private String computeNotificationText(String msg)
	{
		boolean isRu = Locale.getDefault().getLanguage().equals("ru");

		String s = "";

		// the message carries the issue count after "i" and the news count after "n", each ended by ':', as in "i3:n2:"
        int newIssues = Integer.valueOf(msg.substring(msg.indexOf("i") + 1, msg.indexOf(":")));

		if (newIssues > 0) {
			s = String.format(isRu ? "%d \u0420\u0405\u0420\u0455\u0420\u0406\u0421\u2039\u0421\u2026 \u0420\u0406\u0421\u2039\u0420\u0457\u0421\u0453\u0421\u0403\u0420\u0454\u0420\u0455\u0420\u0406" : "%d new issues", newIssues);
		}

		// Example: for "i3:n2:" the issue slice is substring(1, 2) = "3" and this slice is
		// substring(4, 5) = "2". Outside the "ru" locale that gives "3 new issues, 2 news".
		// indexOf("n") finds the first n, so the issue part must hold only digits.
		int newNews = Integer.valueOf(msg.substring(msg.indexOf("n") + 1, msg.lastIndexOf(":")));
		if (newNews > 0) {

			s += (s.equals("") ? "" : ", ") + String.format(isRu ? "%d \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u00b5\u0420\u2116" : "%d news", newNews);

		}
		
		String converted = "";
		
		try
		{
			Log.i(TAG, "JAVA | GCMIntentService, computeNotificationText, convert Cp1251 -> UTF-8, message: " + s);
			// Any exception here leaves converted empty, so the caller shows no notification.
			converted = new String (s.getBytes("Cp1251"), "UTF-8");
		}
		catch (Exception e)
		{
			
		}
		
		return converted;
	}

	/**
	 * Implemented in native code. Both callers catch the link error when that code is not loaded.
	 */
	private static native void native_onMessageCallback(String message);
	private static native void native_onRegisteredCallback(String registrationId);
}
