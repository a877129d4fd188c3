/*
 * Exercises calls against a SIP softswitch object shared through AppHost while the app is signed
 * in as 1001. Outgoing calls start from a history row or from SipService.ConditionCheckDialOut,
 * and incoming ones from softswitch.callUser. Each test then checks what the softswitch recorded
 * in its calls list, what the call screen shows and what the call log stores. Preferences written
 * before registered() shape dial plans, access-number dialling and codec order. Signalling runs
 * off the test thread, so waits poll with host.waitUntil.
 */
package com.welmevik.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.newdesign.Tabbar;
import com.welmevik.stubs.Softswitch;
import com.welmevik.testing.AppHost;
import com.welmevik.testing.PhoneContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	private AppHost host;
	/**
	 * Taken from AppHost, so its calls list records what the app under this host sends.
	 */
	private final Softswitch softswitch = AppHost.softswitch();

	@Before
	public void start() {
		host = new AppHost();
		host.signIn("1001", "sip-1001");
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Tests that dial out use this first, since it returns only after registration.
	 */
	private Tabbar registered() {
		Tabbar tabs = host.launch(Tabbar.class, new Intent());
		host.awaitRegistration();
		return tabs;
	}

	private void logCall(String number, int type) {
		DBAdapter db = new DBAdapter(host.app);
		db.open();
		db.insertCall(System.currentTimeMillis(), "", number, type, 1, "", 0, "0", "1001@example.com");
		db.close();
	}

	/** The history's rows as the list shows them. */
	private ListView history() {
		// Selecting another tab first makes the switch to History a real change even when it is
		// already current, so the list is shown anew with current rows.
		Tabbar.mTabHost.setCurrentTabByTag("Settings");
		host.pump();
		Tabbar.mTabHost.setCurrentTabByTag("History");
		host.pump();
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private Softswitch.Call lastCallTo(String number) {
		host.waitUntil("a call to " + number, 30000, () -> !softswitch.calls.isEmpty()
				&& softswitch.calls.get(softswitch.calls.size() - 1).to.equals(number));
		return softswitch.calls.get(softswitch.calls.size() - 1);
	}

	private ConnectedCall callScreen() {
		return host.waitFor(ConnectedCall.class, 30000);
	}

	private String status(ConnectedCall screen) {
		return ((TextView) screen.findViewById(R.id.callStatus)).getText().toString();
	}

	private int[] types() {
		DBAdapter db = new DBAdapter(host.app);
		db.open();
		Cursor cursor = db.getAllCalls("1001@example.com");
		int[] types = new int[cursor.getCount()];
		// moveToNext starts before the first row, so the loop reads every row; column 4 is the
		// type, and tests read index 0 as the newest call.
		for (int i = 0; cursor.moveToNext(); i++) {
			types[i] = cursor.getInt(4);
		}
		cursor.close();
		db.close();
		return types;
	}

	@Test
	public void aCallFromTheHistoryConnectsHangsUpAndIsLoggedOutgoing() {
		// The type 1 row gives the history something to call from; afterwards index 0 has type 2
		// and the history holds two rows.
		logCall("5552000", 1);
		registered();
		history().getChildAt(0).findViewById(R.id.call_icon).performClick();
		ConnectedCall screen = callScreen();
		Softswitch.Call call = lastCallTo("5552000");
		host.waitUntil("connected", 30000, () -> status(screen).equals("Connected"));
		screen.findViewById(R.id.endCallButton).performClick();
		// Requires both the softswitch's ended state and the call screen closing.
		host.waitUntil("the end", 30000, () -> call.state.equals("ended") && !(host.top() instanceof ConnectedCall));
		assertEquals(2, types()[0]);
		assertEquals(2, history().getCount());
	}

	@Test
	public void dialPlanRulesRewriteTheNumber() {
		// Rule 0 has startBy 44 and replaceBy 0, rule 1 has startBy 0 and replaceBy 9. Per the
		// asserts, 445551 dials as 5551 without rule 1's 9, and 777, which rule 0 does not match,
		// dials as 9777.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("DialPlanSize", 2)
				.putString("ruleName0", "drop 44").putInt("startBy0", 44).putInt("replaceBy0", 0)
				.putString("ruleName1", "prefix 9").putInt("startBy1", 0).putInt("replaceBy1", 9).commit();
		Tabbar tabs = registered();
		SipService.getService().ConditionCheckDialOut("445551", tabs);
		lastCallTo("5551");
		callScreen().findViewById(R.id.endCallButton).performClick();
		host.waitUntil("the end", 30000, () -> !(host.top() instanceof ConnectedCall));
		SipService.getService().ConditionCheckDialOut("777", tabs);
		lastCallTo("9777");
	}

	@Test
	public void notRegisteredTheAccessNumberIsCalledThroughThePhone() {
		// Server settings that leave the app unregistered, with access-number dialling on;
		// registered() is not called here.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("ServerIP", "127.0.0.2")
				.putString("RemotePort", "9").putString("AllowAccessNumber", "1").putString("AccessNumber", "18005550100")
				.putString("ANIPassCode", "4321").commit();
		Tabbar tabs = host.launch(Tabbar.class, new Intent());
		SipService.getService().ConditionCheckDialOut("5553000", tabs);
		host.pump();
		// host.external holds intents the app sends outside itself; the newest is the phone dial.
		Intent dial = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// Access number, pass code and destination joined with commas.
		assertEquals("18005550100,4321,5553000", dial.getData().getSchemeSpecificPart());

		// With the Pinless licence type the pass code is left out: 18005550100,5553000.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("CallLicenseTypeLocal", "Pinless").commit();
		SipService.getService().ConditionCheckDialOut("5553000", tabs);
		host.pump();
		assertEquals("18005550100,5553000", host.external.get(host.external.size() - 1).getData().getSchemeSpecificPart());
	}

	@Test
	public void callHttpSaysWhenAPhoneCallIsUnderWayOrThereIsNoService() {
		Tabbar tabs = registered();
		TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// With a phone call off hook, CallHTTP shows the call-in-progress alert after one pump.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		new MyApplication.CallHTTP("0", "5554000", tabs).execute();
		host.pump();
		assertEquals(host.app.getString(R.string.call_in_progress_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// An idle phone, no active network and SIP unregistered give the no-service alert, which
		// comes later and is polled.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SipService.getService().setRegistered(false);
		new MyApplication.CallHTTP("0", "5554000", tabs).execute();
		host.waitUntil("the alert", 30000, () -> host.app.getString(R.string.no_service_message)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void aVoicemailRowCallsTheVoicemailNumber() {
		// A *97 row is named Voicemail, and its call icon dials *97 itself.
		logCall("*97", 2);
		registered();
		ListView rows = history();
		assertEquals("Voicemail", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.call_icon).performClick();
		lastCallTo("*97");
	}

	@Test
	public void anIncomingCallRingsIsAnsweredAndIsLoggedIncoming() throws Exception {
		registered();
		// The softswitch rings 1001 from 5557000; the screen shows the answer button and the
		// caller number, and the answered call is logged as type 1.
		Softswitch.Call call = softswitch.callUser("1001", "5557000");
		ConnectedCall screen = callScreen();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.answerButton).getVisibility());
		assertEquals("5557000", ((TextView) screen.findViewById(R.id.callerName)).getText().toString());
		screen.findViewById(R.id.answerButton).performClick();
		host.waitUntil("answered", 30000, () -> call.state.equals("answered"));
		softswitch.hangUp(call);
		host.waitUntil("the end", 30000, () -> !(host.top() instanceof ConnectedCall));
		assertEquals(1, types()[0]);
	}

	@Test
	public void aDeclinedOrUnansweredCallIsLoggedMissed() throws Exception {
		// The caller number matches Carol's contact, so the screen shows her name.
		PhoneContacts.add("Carol", null, "5557100", null);
		registered();
		Softswitch.Call declined = softswitch.callUser("1001", "5557100");
		ConnectedCall screen = callScreen();
		assertEquals("Carol", ((TextView) screen.findViewById(R.id.callerName)).getText().toString());
		screen.findViewById(R.id.declineButton).performClick();
		// Declining answers the caller as busy.
		host.waitUntil("declined", 30000, () -> declined.state.equals("busy") && !(host.top() instanceof ConnectedCall));

		Softswitch.Call unanswered = softswitch.callUser("1001", "5557200");
		callScreen();
		softswitch.hangUp(unanswered);
		host.waitUntil("the end", 30000, () -> !(host.top() instanceof ConnectedCall));
		// The declined and the unanswered call are both logged as type 3.
		assertEquals(3, types()[0]);
		assertEquals(3, types()[1]);
	}

	@Test
	public void aSecondCallWaitsAndTheSwapButtonSwitchesBetweenThem() throws Exception {
		registered();
		Softswitch.Call first = softswitch.callUser("1001", "5558001");
		ConnectedCall screen = callScreen();
		screen.findViewById(R.id.answerButton).performClick();
		host.waitUntil("answered", 30000, () -> first.state.equals("answered"));
		// With one call the swap button stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.swapcallwindowBtn).getVisibility());

		Softswitch.Call second = softswitch.callUser("1001", "5558002");
		// A second ring during a call shows a status starting with Call waiting; answering it puts
		// the first call on hold.
		host.waitUntil("call waiting", 30000, () -> status(screen).startsWith("Call waiting"));
		screen.findViewById(R.id.answerButton).performClick();
		host.waitUntil("both", 30000, () -> second.state.equals("answered") && first.state.equals("held"));
		TextView name = (TextView) screen.findViewById(R.id.callerName);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.swapcallwindowBtn).getVisibility());
		assertEquals("5558002", name.getText().toString());
		screen.findViewById(R.id.swapcallwindowBtn).performClick();
		// Swapping changes the shown name at once, while the held and answered states follow
		// through the softswitch, hence the wait after it.
		assertEquals("5558001", name.getText().toString());
		host.waitUntil("swapped", 30000, () -> second.state.equals("held") && first.state.equals("answered"));

		softswitch.hangUp(second);
		// Once the second call ends, the waiting bundle is null and the swap button is hidden
		// again.
		host.waitUntil("one call", 30000, () -> screen.getCallwaitingBundle() == null);
		assertEquals(View.GONE, screen.findViewById(R.id.swapcallwindowBtn).getVisibility());
	}

	/**
	 * Dials number from a registered tab bar and returns the call screen once it says Connected.
	 */
	private ConnectedCall connectedCallTo(String number) {
		Tabbar tabs = registered();
		SipService.getService().ConditionCheckDialOut(number, tabs);
		ConnectedCall screen = callScreen();
		host.waitUntil("connected", 30000, () -> status(screen).equals("Connected"));
		return screen;
	}

	@Test
	public void aBlindTransferEndsTheCallScreen() {
		ConnectedCall screen = connectedCallTo("5559000");
		Softswitch.Call call = lastCallTo("5559000");
		((EditText) screen.findViewById(R.id.transferNumber)).setText("5559999");
		screen.findViewById(R.id.transferButton).performClick();
		// A blind transfer to 5559999 ends the call as transferred and closes the screen.
		host.waitUntil("the transfer", 30000, () -> call.state.equals("transferred") && !(host.top() instanceof ConnectedCall));
	}

	@Test
	public void aFailedTransferSaysSoAndTheCallStays() {
		ConnectedCall screen = connectedCallTo("5559100");
		((EditText) screen.findViewById(R.id.transferNumber)).setText("nobody");
		screen.findViewById(R.id.transferButton).performClick();
		// A transfer to "nobody" gives a Transfer failed toast; the call screen stays on top and
		// is not finishing.
		host.waitUntil("the failure", 30000, () -> "Transfer failed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.top() instanceof ConnectedCall);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theStoredCodecPriorityOrdersTheOffer() {
		// Written before registered(), this order shows in the first offer's media line as 18 then
		// 0.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("defaultcodec",
				Consts.CodecSelection.G729FIRST.getPriorityCode()).commit();
		Tabbar tabs = registered();
		SipService.getService().ConditionCheckDialOut("5559200", tabs);
		assertTrue(lastCallTo("5559200").media.contains("RTP/AVP 18 0\r\n"));
		callScreen().findViewById(R.id.endCallButton).performClick();
		host.waitUntil("the end", 30000, () -> !(host.top() instanceof ConnectedCall));

		// switchCodecs changes the order at run time, and the next offer lists 0 then 18; the
		// trailing CRLF makes each check cover the end of the line.
		SipService.getService().switchCodecs(Consts.CodecSelection.G729SECOND.getPriorityCode());
		SipService.getService().ConditionCheckDialOut("5559201", tabs);
		assertTrue(lastCallTo("5559201").media.contains("RTP/AVP 0 18\r\n"));
	}
}
