/*
 * Robolectric tests that broadcast intents shaped like a GCM push and check what the app does with
 * them: the notification's text and the intent it opens, the call-log row, which screen ends on
 * top, and whether the wake lock is released. Each test starts from a host signed in as 1001 with
 * checkboxConnectionTypeAllowed set to true. The third test shows that clearing this preference,
 * or signing out, silences missed-call pushes. push() broadcasts and then pumps, so receivers,
 * services and activities have all run before a test asserts.
 */
package com.welmevik.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welmevik.dialer.DBAdapter;
import com.welmevik.newdesign.Tabbar;
import com.welmevik.testing.AppHost;
import com.welmevik.testing.PhoneContacts;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private AppHost host;
	/**
	 * Its shadow records every notification the app posts, which only() and the third test read.
	 */
	private NotificationManager notifications;

	@Before
	public void start() {
		host = new AppHost();
		host.signIn("1001", "sip-1001");
		// Pushes are handled only with this preference on; the third test turns it off and sees no
		// notice.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("checkboxConnectionTypeAllowed", true).commit();
		notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void stop() {
		// Ends the services and screens the test left running, including those the pushes started.
		host.close();
	}

	/** A push as the GCM client delivers it. */
	private void push(String calltype, String number, String body, String messageType) {
		// The receive action the GCM client delivers with, plus a category; the app's receiver
		// must accept both for the push to arrive.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory("com.dralalin.dialer");
		push.putExtra("calltype", calltype);
		push.putExtra("number", number);
		push.putExtra("name", "");
		push.putExtra("badge", "1");
		push.putExtra("body", body);
		// Omitted when null, and the GCM class then reads the push as an ordinary message;
		// "send_error" instead selects its send-error type.
		if (messageType != null) {
			push.putExtra("message_type", messageType);
		}
		host.app.sendBroadcast(push);
		// Without this pump the broadcast and anything it starts would not have run yet.
		host.pump();
	}

	/**
	 * Fails the test unless exactly one notification is posted. After a second push it still finds
	 * one, so a later notice must replace the earlier one.
	 */
	private Notification only() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	private Intent opens(Notification notification) {
		// The intent wrapped by the notice's PendingIntent, which is what a tap would start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void aMissedCallPushIsLoggedAndItsNoticeOpensTheHistory() {
		// Gives the number a contact, so the notice can show a name instead of the bare number.
		PhoneContacts.add("Fay", null, "5552100", null);
		push("mc", "5552100", "", null);
		Notification notice = only();
		// The caller's name comes from looking up the pushed number among the phone's contacts.
		assertEquals("You had a misscall from : Fay", shadowOf(notice).getContentText());
		assertEquals("com.welmevik.dialer.custom.intent.action.SHOW_CALLLOG", opens(notice).getAction());
		DBAdapter db = new DBAdapter(host.app);
		db.open();
		// Calls are stored under the account e-mail that signIn builds, user plus "@example.com".
		Cursor calls = db.getAllCalls("1001@example.com");
		assertTrue(calls.moveToFirst());
		assertEquals("5552100", calls.getString(3));
		assertEquals(3, calls.getInt(4));
		calls.close();
		db.close();
	}

	@Test
	public void aChatPushOpensTheThreadAndVideoAndRingPushesOpenTheApp() {
		// A chat push uses the sender as "number" and the message as "body".
		push("im", "1002", "Lunch?", null);
		Notification chat = only();
		assertEquals("Lunch?", shadowOf(chat).getContentText());
		assertEquals("1002", opens(chat).getStringExtra("from"));
		assertEquals("com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD", opens(chat).getAction());

		// The first video push only notifies and brings Tabbar to the top.
		push("vc", "1002", "", null);
		assertEquals("Video call", shadowOf(only()).getContentText());
		assertTrue(host.top() instanceof Tabbar);
		// With the SIP service up the video push leaves the call to it, and lets the phone sleep again.
		push("vc", "1002", "", null);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A fresh host repeats start()'s setup, so the ring push is checked without the services
		// and screens the video pushes left behind.
		host.close();
		host = new AppHost();
		host.signIn("1001", "sip-1001");
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("checkboxConnectionTypeAllowed", true).commit();
		push("rc", "5552200", "", null);
		assertTrue(host.top() instanceof Tabbar);
	}

	@Test
	public void nothingHappensSignedOutOrWithoutTrafficAndASendErrorIsNoticed() {
		// Signed out: a missed-call push posts nothing.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("signin", false).commit();
		push("mc", "5552300", "", null);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// Signed in again but with the connection-type preference off, so still nothing is posted.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("signin", true)
				.putBoolean("checkboxConnectionTypeAllowed", false).commit();
		push("mc", "5552300", "", null);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// A send-error push has empty fields, yet it still yields one notice whose text begins
		// with the missed-call wording.
		push("", "", "", "send_error");
		assertTrue(shadowOf(only()).getContentText().toString().startsWith("You had a misscall from : Send error"));
	}
}
