/*
 * Signs in through LoginActivity in AppHost in two ways. The standard e-mail form is checked
 * against the preferences it stores and against registration at the softswitch. A manual account
 * form, shown after another product is chosen through SoftPhoneFactory, takes user, password,
 * server and SIP port. Both ways are also checked for wrong credentials and empty fields, and the
 * manual way for an answer that arrives after its screen is gone.
 */
package com.welmevik.newdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dralalin.dialer.R;
import com.welmevik.ProductFactory.SoftPhoneFactory;
import com.welmevik.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
	 * Returns the activity so a test can read field errors; the click starts the login, and the
	 * caller waits for its result.
	 */
	private LoginActivity logIn(String email, String password) {
		LoginActivity login = host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	@Test
	public void theStandardSignInRegistersAndOpensTheTabs() {
		logIn("ann@example.com", "ann-pass");
		host.waitFor(Tabbar.class, 30000);
		// The login answer's SIP user, password and passcode are stored under these keys, and
		// signinpref is set.
		assertEquals("1001", sp.getString("SipId", null));
		assertEquals("sip-1001", sp.getString("Password", null));
		assertEquals("4321", sp.getString("ANIPassCode", null));
		assertEquals("ann@example.com", sp.getString("useremail", null));
		assertTrue(sp.getBoolean("signinpref", false));
		assertTrue(AppHost.softswitch().isRegistered("1001"));
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldSaysSo() {
		logIn("ann@example.com", "wrong");
		// A progress dialog shows first, so waiting until the latest dialog is something else
		// catches the result alert.
		host.waitUntil("the alert", 30000, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Invalid e-mail or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(sp.getBoolean("signin", false));

		LoginActivity login = logIn("", "ann-pass");
		// An empty e-mail is refused at once with the field error Empty.
		assertEquals("Empty", ((EditText) login.findViewById(R.id.email)).getError());
	}

	private View configure(String user, String password) {
		// Switching the product before the launch makes LoginActivity show the manual form in its
		// loginContent fragment.
		SoftPhoneFactory.getInstance().setCurrentProduct("MySoftphone", host.app);
		LoginActivity login = host.launch(LoginActivity.class, new Intent());
		View form = login.getSupportFragmentManager().findFragmentById(R.id.loginContent).getView();
		((EditText) form.findViewById(R.id.username)).setText(user);
		((EditText) form.findViewById(R.id.authenticationID)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		((EditText) form.findViewById(R.id.serverip)).setText("127.0.0.1");
		((EditText) form.findViewById(R.id.server_sip_port)).setText(String.valueOf(AppHost.softswitch().sipPort()));
		form.findViewById(R.id.rightHeaderButton).performClick();
		return form;
	}

	@Test
	public void aManualAccountRegistersAndOpensTheTabs() {
		configure("1002", "sip-1002");
		host.awaitRegistration();
		// Registration is awaited, then three seconds are advanced before the tabs are expected.
		// Awaiting again checks that registration holds once Tabbar runs.
		host.advance(3000);
		host.waitFor(Tabbar.class, 30000);
		host.awaitRegistration();
		assertTrue(sp.getBoolean("signinpref", false));
		assertEquals("127.0.0.1", sp.getString("ServerIP", null));
	}

	@Test
	public void anAnswerAfterLeavingTheManualAccountIsIgnored() {
		configure("1002", "sip-1002");
		// The form's activity is finished before a Registered answer is broadcast by hand; three
		// seconds later signinpref must still be false.
		host.top().finish();
		host.pump();
		host.app.sendBroadcast(new Intent("com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG").putExtra("RegStatus", "Registered"));
		host.advance(3000);
		assertFalse(sp.getBoolean("signinpref", false));
	}

	@Test
	public void wrongManualCredentialsOrAnEmptyFieldSaySo() {
		configure("1002", "wrong");
		host.waitUntil("the answer", 30000,
				() -> "Wrong Credentials.".equals(String.valueOf(shadowOf((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(sp.getBoolean("signinpref", false));

		// A password of a single space counts as empty.
		View form = configure("1002", " ");
		assertEquals("Empty", ((EditText) form.findViewById(R.id.password)).getError());
	}
}
