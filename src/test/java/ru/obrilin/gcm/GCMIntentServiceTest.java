/*
 * Tests GCMIntentService by calling onHandleIntent directly with GCM intents, then reading the
 * results from Robolectric shadows: posted notifications, log entries under the tag MPS_NOTIF, and
 * started services. Each test instance builds one service. The gcm helper prefixes the c2dm action
 * to a suffix and attaches a single string extra.
 */
package ru.obrilin.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.melteria.jkh.Main;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final GCMIntentService service = Robolectric.setupService(GCMIntentService.class);

	private void gcm(String action, String key, String value) {
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent." + action).putExtra(key, value));
	}

	/**
	 * The test pushes three times and expects exactly one notification each time, so every message
	 * must reuse one notification id and replace the previous notification.
	 */
	private Notification push(String message) {
		gcm("RECEIVE", "message", message);
		NotificationManager nm = service.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		return shadowOf(nm).getNotification(0);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void pushPostsNotificationThatOpensMain() {
		// The message lists counts as prefixed fields, so i3 and n2 become 3 issues and 2 news.
		Notification n = push("i3:n2:");
		assertEquals("3 new issues, 2 news", text(n));
		assertEquals("3 new issues, 2 news", n.tickerText);
		assertEquals("JKH", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		// Only SINGLE_TOP is expected, so tapping the notification reuses a Main already on top
		// instead of stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
		// With zero issues the issue part is dropped, leaving just the news count.
		assertEquals("5 news", text(push("i0:n5:")));
		// An all-zero message still leaves exactly one notification reading 5 news, the same text
		// as the push before it.
		assertEquals("5 news", text(push("i0:n0:")));
	}

	@Test
	public void russianPushIsCyrillic() {
		Locale old = Locale.getDefault();
		// The default locale is JVM-wide, so it is restored in finally to keep the Russian strings
		// from leaking into other tests.
		Locale.setDefault(new Locale("ru"));
		try {
			String s = text(push("i3:n2:"));
			// The pattern requires the digits to stay ASCII while the words around them are
			// Cyrillic, with the comma kept between the two parts.
			assertTrue(s, s.matches("3 \\p{IsCyrillic}[^,]*, 2 \\p{IsCyrillic}+"));
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void registrationEventsAreLogged() {
		gcm("REGISTRATION", "registration_id", "r1");
		gcm("REGISTRATION", "unregistered", "r1");
		gcm("REGISTRATION", "error", "ACCOUNT_MISSING");
		// Deleted-message notices arrive as a RECEIVE intent marked by message_type, not as a
		// registration event.
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "4"));
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MPS_NOTIF")) {
			log += item.msg + "\n";
		}
		// (?s) lets .* cross newlines, and the pattern also fixes the order of the four log
		// entries.
		assertTrue(log, log.matches("(?s).*registered: r1\n.*unregistered\n.*error: ACCOUNT_MISSING\n.*deleted messages.*"));
	}

	@Test
	public void recoverableErrorRegistersAgain() {
		// senderId is static, so it is set before the error and stays set for later tests.
		GCMIntentService.senderId = "42";
		gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		Intent again = shadowOf(service).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", again.getAction());
		assertEquals("com.google.android.gsf", again.getPackage());
		assertEquals("42", again.getStringExtra("sender"));
	}
}
