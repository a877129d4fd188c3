/*
 * Covers starting and leaving the app inside AppHost: the splash screen's route to the tabs or the
 * sign-in, dialling a tel link, signing out, and an uncaught-exception handler that logs a crash
 * before passing it on.
 */
package com.welmevik.newdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dralalin.dialer.R;
import com.welmevik.ProductFactory.BrandedPhone;
import com.welmevik.ProductFactory.SoftPhoneFactory;
import com.welmevik.dialer.ConnectedCall;
import com.welmevik.dialer.SipService;
import com.welmevik.testing.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static final List<Throwable> passedOn = new ArrayList<Throwable>();
	private AppHost host;

	@BeforeClass
	public static void handlerBeforeTheApp() {
		// Installed before the first AppHost, so the handler the app sets afterwards has this one
		// to pass to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
	}

	@Before
	public void start() {
		host = new AppHost();
	}

	@After
	public void stop() {
		host.close();
	}

	@Test
	public void signedInTheSplashOpensTheTabsAndDialsATelLink() {
		// The default product is expected to be BrandedPhone. A tel: VIEW intent to the splash
		// then opens ConnectedCall with the number and places the call at the softswitch.
		assertTrue(SoftPhoneFactory.getInstance().getCurrentProduct() instanceof BrandedPhone);
		host.signIn("1001", "sip-1001");
		host.launch(Splashscreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234")));
		host.waitFor(ConnectedCall.class, 30000);
		assertEquals("5551234", ((ConnectedCall) host.top()).myBundle.getString("number"));
		host.waitUntil("the call", 30000, () -> !AppHost.softswitch().calls.isEmpty()
				&& AppHost.softswitch().calls.get(AppHost.softswitch().calls.size() - 1).to.equals("5551234"));
	}

	@Test
	public void notSignedInTheSplashOpensTheSignInAfterThreeSeconds() {
		host.launch(Splashscreen.class, new Intent());
		// Two seconds in, the splash is still on top; at three seconds the sign-in has replaced
		// it.
		host.advance(2000);
		assertTrue(host.top() instanceof Splashscreen);
		host.advance(1000);
		assertTrue(host.top() instanceof LoginActivity);

		// Back during the splash leaves the app, and the sign-in does not open later.
		host.close();
		host.launch(Splashscreen.class, new Intent()).onBackPressed();
		host.pump();
		host.advance(3000);
		assertNull(host.top());
	}

	@Test
	public void signingOutReturnsToTheSignInAndStaysSignedOut() {
		host.signIn("1001", "sip-1001");
		Tabbar tabs = host.launch(Tabbar.class, new Intent());
		host.awaitRegistration();
		Tabbar.mTabHost.setCurrentTabByTag("Settings");
		host.pump();
		// Sign-out stops the service, clears signinpref and returns to LoginActivity. A later
		// splash then leads to the sign-in again.
		tabs.findViewById(R.id.settingSignOut).performClick();
		host.pump();
		assertTrue(host.top() instanceof LoginActivity);
		assertNull(SipService.getService());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("signinpref", true));
		host.launch(Splashscreen.class, new Intent());
		host.advance(3000);
		assertTrue(host.top() instanceof LoginActivity);
	}

	@Test
	public void anUncaughtExceptionIsLoggedThenPassedOn() throws Exception {
		RuntimeException crash = new RuntimeException("crash for the log");
		// Calls the current default handler, expected to be the app's. The crash text must reach
		// the process log, and the same exception must be the last one in passedOn.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		String log = new String(Files.readAllBytes(new File(new LogRetriever().getCurrentProcessLog()).toPath()), "UTF-8");
		assertTrue(log.contains("crash for the log"));
		assertSame(crash, passedOn.get(passedOn.size() - 1));
	}
}
