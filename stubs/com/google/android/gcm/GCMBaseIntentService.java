// Stand-in for Google's GCM client helper GCMBaseIntentService: turns GCM's intents into the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMBaseIntentService");
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String id = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (id != null) {
				onRegistered(this, id);
			} else if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// Here a recoverable error starts a new registration at once, while the GCM
				// library instead schedules the retry with exponential backoff through
				// AlarmManager.
				if (onRecoverableError(this, error)) {
					startService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf")
							.putExtra("sender", String.join(",", getSenderIds(this))));
				}
			} else if (error != null) {
				onError(this, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(this, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected abstract String[] getSenderIds(Context context);
}
