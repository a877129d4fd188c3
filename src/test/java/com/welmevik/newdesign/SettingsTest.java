/*
 * Drives the settings screens of a signed-in app inside AppHost and checks both the views and the
 * default SharedPreferences they write. click and yes pump the main looper after each action, so
 * listeners and dialogs have run before the next assertion. The tests cover the sign-up web page,
 * codec priority, dial plan rules, the network and calling boxes, the do-not-disturb request to
 * the softswitch and how it is reverted, sending the log, calling options and invites.
 */
package com.welmevik.newdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.dialer.MyApplication;
import com.welmevik.dialer.Utility;
import com.welmevik.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AppHost host;
	private SharedPreferences sp;

	@Before
	public void start() {
		host = new AppHost();
		sp = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Signs in, waits for registration and switches the static tab host to Settings. It returns
	 * the launched Tabbar so a test can pass it to CallHTTPCommand.
	 */
	private Tabbar signedIn() {
		host.signIn("1001", "sip-1001");
		Tabbar tabs = host.launch(Tabbar.class, new Intent());
		host.awaitRegistration();
		Tabbar.mTabHost.setCurrentTabByTag("Settings");
		host.pump();
		return tabs;
	}

	private View click(int id) {
		// Finds the view in whichever activity is on top when called, so after a click opens a new
		// screen the next call looks there.
		View view = host.top().findViewById(id);
		view.performClick();
		host.pump();
		return view;
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private void yes() {
		// Presses the positive button of the most recent dialog, so a test calls it only after an
		// action that opens one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	@Test
	public void signUpLoadsTheSoftswitchPageThenBackWalksItsHistory() {
		host.launch(LoginActivity.class, new Intent());
		click(R.id.signUpButton);
		assertTrue(host.top() instanceof SignUp);
		WebView page = (WebView) host.top().findViewById(R.id.sign_up_web_engine);
		// The expected address is built from the stored ProductIP, so the check holds for whatever
		// host is configured.
		assertEquals("https://" + sp.getString("ProductIP", "") + "/SoftSwitch/breeze/signup.aspx?bc=1565c0",
				shadowOf(page).getLastLoadedUrl());
		// The two pushed entries give the page a history. The first header press is expected to
		// call goBack once and stay on SignUp; the second returns to LoginActivity.
		shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
		shadowOf(page).pushEntryToHistory("https://127.0.0.1/terms");
		click(R.id.leftHeaderImageButton);
		assertTrue(host.top() instanceof SignUp);
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		click(R.id.leftHeaderImageButton);
		assertTrue(host.top() instanceof LoginActivity);
	}

	/**
	 * Signs in through the login form rather than host.signIn, so the softswitch's login answer
	 * decides what the network screen shows.
	 */
	private void signInThroughTheSoftswitch() {
		host.launch(LoginActivity.class, new Intent());
		((EditText) host.top().findViewById(R.id.email)).setText("ann@example.com");
		((EditText) host.top().findViewById(R.id.loginPassword)).setText("ann-pass");
		click(R.id.loginButton);
		host.waitFor(Tabbar.class, 30000);
		Tabbar.mTabHost.setCurrentTabByTag("Settings");
		host.pump();
		click(R.id.settingNetwork);
	}

	@Test
	public void codecScreensShowOnlyWhenG729IsBoughtAndAllowedAndStoreThePriority() {
		signInThroughTheSoftswitch();
		assertEquals(View.GONE, host.top().findViewById(R.id.codecOptionsRelative).getVisibility());
		// The second round runs in a fresh AppHost after the softswitch marks G729 as paid for the
		// account.
		host.close();
		host = new AppHost();

		AppHost.softswitch().markG729Paid("1001");
		signInThroughTheSoftswitch();
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.codecOptionsRelative).getVisibility());
		click(R.id.buttonCodecOptions);
		assertEquals("G729", text(R.id.codecOne));
		// Putting G711 first and G729 second swaps the displayed order and stores defaultcodec as
		// 2.
		click(R.id.priorityOne);
		click(R.id.G711);
		click(R.id.priorityTwo);
		click(R.id.G729);
		assertEquals("G711", text(R.id.codecOne));
		assertEquals("G729", text(R.id.codecTwo));
		assertEquals(2, sp.getInt("defaultcodec", -1));
	}

	private void saveRule(String name, String start, String replace) {
		((EditText) host.top().findViewById(R.id.ruleName)).setText(name);
		((EditText) host.top().findViewById(R.id.startby)).setText(start);
		((EditText) host.top().findViewById(R.id.replaceby)).setText(replace);
		click(R.id.rightHeaderButton);
	}

	private ListView rules() {
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	@Test
	public void dialPlanRulesAreAddedSortedEditedAndDeleted() {
		signedIn();
		click(R.id.settingDialplan);
		click(R.id.rightHeaderImageButton);
		// Empty name and start fields put errors on both fields. A rule with an empty replace
		// value saves.
		saveRule("", "", "");
		assertEquals("Name cannot be empty.", ((EditText) host.top().findViewById(R.id.ruleName)).getError());
		assertEquals("Start value cannot be empty.", ((EditText) host.top().findViewById(R.id.startby)).getError());
		saveRule("local", "9", "");
		click(R.id.rightHeaderImageButton);
		saveRule("international", "0044", "0");
		// The second rule added ends up at index 0. Its start "0044" is stored as the int 44.
		assertEquals(2, sp.getInt("DialPlanSize", 0));
		assertEquals(44, sp.getInt("startBy0", 0));
		assertEquals("local", sp.getString("ruleName1", ""));

		ListView list = rules();
		assertEquals("international", ((TextView) list.getChildAt(0)).getText().toString());
		// Clicking row 1 opens its editor filled with that rule. Saving there rewrites index 1 in
		// place, and the replace value "1" is stored as the int 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.pump();
		assertEquals("9", ((EditText) host.top().findViewById(R.id.startby)).getText().toString());
		saveRule("local calls", "9", "1");
		assertEquals("local calls", sp.getString("ruleName1", ""));
		assertEquals(1, sp.getInt("replaceBy1", 0));

		list = rules();
		// Calls the listener directly. Deleting row 0 moves the remaining rule to index 0 and
		// lowers DialPlanSize to 1.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		yes();
		assertEquals(1, sp.getInt("DialPlanSize", 0));
		assertEquals("local calls", sp.getString("ruleName0", ""));

		// A start longer than nine digits is cut to nine and saved.
		click(R.id.rightHeaderImageButton);
		saveRule("long", "12345678901", "");
		assertEquals(123456789, sp.getInt("startBy0", 0));
	}

	@Test
	public void networkAndCallingStoresItsBoxesAndSetsDoNotDisturbAtTheSoftswitch() {
		signedIn();
		click(R.id.settingNetwork);
		// Each box writes a boolean preference under its own id name.
		click(R.id.checkboxConnectionTypeAllowed);
		click(R.id.checkboxBackgroundAllowed);
		assertTrue(sp.getBoolean("checkboxConnectionTypeAllowed", false));
		assertTrue(sp.getBoolean("checkboxBackgroundAllowed", false));

		click(R.id.dndCheckBox);
		// DND changes in preferences only after the softswitch request, so the test polls the
		// preference before checking the softswitch's own state.
		host.waitUntil("do-not-disturb", 30000, () -> sp.getBoolean("DND", false));
		assertTrue(AppHost.softswitch().isDoNotDisturb("1001"));
		click(R.id.dndCheckBox);
		host.waitUntil("do-not-disturb off", 30000, () -> !sp.getBoolean("DND", true));
		assertFalse(AppHost.softswitch().isDoNotDisturb("1001"));
	}

	@Test
	public void doNotDisturbIsRevertedWhenTheSoftswitchRefusesOrCannotBeReached() {
		signedIn();
		click(R.id.settingNetwork);
		// Each pass breaks the request a different way. The first setting is not restored, so the
		// second pass also runs with AuthId 1099.
		for (String[] setting : new String[][] { { "AuthId", "1099" }, { "ProductIP", "127.0.0.1:9" } }) {
			// The softswitch knows no account 1099; nothing listens on port 9.
			sp.edit().putString(setting[0], setting[1]).commit();
			// Kept so the wait ignores an alert left over from the first pass.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			CheckBox dnd = (CheckBox) click(R.id.dndCheckBox);
			host.waitUntil("the alert", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != before && host.app
					.getString(R.string.no_service_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			// After the failure alert, both the box and the DND preference are back to false.
			assertFalse(dnd.isChecked());
			assertFalse(sp.getBoolean("DND", false));
		}
	}

	@Test
	public void sendLogOffersTheLogFileOrSaysThereIsNone() {
		signedIn();
		click(R.id.settingNetwork);
		// With no log file, send log shows the error alert. After a line is appended it opens a
		// chooser, caught in host.external, whose wrapped intent streams the log path as a file
		// URI.
		LogRetriever.deleteFile();
		click(R.id.sendLog);
		host.waitUntil("the error", 30000, () -> "Something went wrong. Please try later."
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		LogRetriever.appendLog("a line to send");
		click(R.id.sendLog);
		host.waitUntil("the chooser", 30000, () -> !host.external.isEmpty());
		Intent send = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + new LogRetriever().getCurrentProcessLog()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void callingOptionsOpenOnlyForLicenceTypeBoth() {
		signedIn();
		// With licence type PIN the options screen has no Pinless view, so findViewById returns
		// null.
		sp.edit().putString("CallLicenseType", "PIN").commit();
		click(R.id.settingNetwork);
		click(R.id.buttonCallingOptions);
		assertEquals(null, host.top().findViewById(R.id.optionPinless));
		click(R.id.leftHeaderImageButton);

		sp.edit().putString("CallLicenseType", "Both").commit();
		click(R.id.settingNetwork);
		click(R.id.buttonCallingOptions);
		// With type Both, choosing Pinless stores it under CallLicenseTypeLocal and shows it on
		// the calling option text.
		click(R.id.optionPinless);
		assertEquals("Pinless", sp.getString("CallLicenseTypeLocal", ""));
		assertEquals("Pinless", text(R.id.callingOptionTextView));
	}

	@Test
	public void anInviteIsSentThroughTheSoftswitchOrSaysItFailed() {
		Tabbar tabs = signedIn();
		// The token is built with the app's API key from login values the softswitch knows. The
		// softswitch records the SMS with only the digits of the number, 15550100.
		sp.edit().putString("APISecurityToken", Utility.GetSecurityToken("ann@example.com", "ann-pass",
				host.app.getString(R.string.api_key))).commit();
		new MyApplication.CallHTTPCommand("+1 555 0100", "Join me on DralaLin", tabs).execute();
		host.waitUntil("the invite", 30000, () -> "Invite has been sent".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AppHost.softswitch().sentSms.contains("15550100:Join me on DralaLin"));

		// A token the softswitch cannot accept makes the invite fail with its own toast.
		sp.edit().putString("APISecurityToken", "1:2:3").commit();
		new MyApplication.CallHTTPCommand("+1 555 0100", "Join me", tabs).execute();
		host.waitUntil("the failure", 30000, () -> "Fail to send invite".equals(ShadowToast.getTextOfLatestToast()));
	}
}
