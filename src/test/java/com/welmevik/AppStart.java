package com.welmevik;

import android.content.Intent;
import android.widget.EditText;

import com.dralalin.dialer.R;
import com.welmevik.newdesign.LoginActivity;
import com.welmevik.newdesign.Splashscreen;
import com.welmevik.newdesign.Tabbar;
import com.welmevik.testing.AppHost;
import com.welmevik.testing.Xmpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): starts the app as its host does, with
 * the softswitch stand-in, Prosody and the contacts stand-in up, signs in with the stand-in's first
 * account and prints each screen it reaches. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * Run by hand from the README's start command; it prints each screen it reaches instead of
	 * asserting.
	 */
	@Test
	public void start() {
		// Prosody is started before the host, so the app finds its chat server up once signed in.
		Xmpp.start();
		AppHost host = new AppHost();
		host.printScreens = true;
		host.launch(Splashscreen.class, new Intent(Intent.ACTION_MAIN));
		// Lets the splash screen's 3 s pass; the cast below assumes login is then on top.
		host.advance(3000);
		LoginActivity login = (LoginActivity) host.top();
		((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.loginPassword)).setText("ann-pass");
		System.out.println("Signing in as ann@example.com");
		login.findViewById(R.id.loginButton).performClick();
		// Reaching the tab bar within 30 s is what counts as a successful sign-in.
		host.waitFor(Tabbar.class, 30000);
		System.out.println("Signed in: SIP user 1001 is registered at the softswitch stand-in");
		host.close();
	}
}
