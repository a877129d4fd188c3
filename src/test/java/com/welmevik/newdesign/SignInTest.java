package com.welmevik.newdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dralalin.dialer.R;
import com.welmevik.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private AppHost host;

	@Before
	public void start() {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void theStandardSignInRegistersAndOpensTheTabs() {
		LoginActivity login = host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.loginPassword)).setText("ann-pass");
		login.findViewById(R.id.loginButton).performClick();
		host.waitFor(Tabbar.class, 15000);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertEquals("1001", sp.getString("SipId", null));
		assertEquals("ann@example.com", sp.getString("useremail", null));
		assertTrue(sp.getBoolean("signinpref", false));
		assertTrue(AppHost.softswitch().isRegistered("1001"));
	}
}
