/*
 * Runs SipService inside an AppHost and follows registration through the REG_STATUS broadcasts
 * that the receiver registered in start() collects. Network changes are simulated by first setting
 * the shadow ConnectivityManager's active network and then broadcasting CONNECTIVITY_ACTION, so
 * the active network already matches the broadcast when the service reacts. Other tests check that
 * stopping the service is refused while a call is under way, and that phone call state broadcasts
 * show toasts and mute the call stream when the call ends.
 */
package com.welmevik.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.welmevik.testing.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private AppHost host;
	/**
	 * Every RegStatus extra received, in arrival order. A test clears it before waiting for a
	 * second Registered, since contains would otherwise see the first one.
	 */
	private final List<String> regStatus = new ArrayList<String>();

	@Before
	public void start() {
		host = new AppHost();
		// Registered before any service start so that no status broadcast is missed.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				regStatus.add(intent.getStringExtra("RegStatus"));
			}
		}, new IntentFilter("com.welmevik.dialer.custom.intent.action.REG_STATUS"));
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Signs in, starts the service and waits up to 30 seconds for a Registered broadcast, then
	 * returns the instance held by the static getter.
	 */
	private SipService startRegistered() {
		host.signIn("1001", "sip-1001");
		host.app.startService(new Intent(host.app, SipService.class));
		host.waitUntil("registration", 30000, () -> regStatus.contains("Registered"));
		return SipService.getService();
	}

	private static NetworkInfo wifi(NetworkInfo.DetailedState state) {
		return network(ConnectivityManager.TYPE_WIFI, "WIFI", state);
	}

	/** A network as the phone reports it, with its type name in upper case. */
	private static NetworkInfo network(int type, String typeName, NetworkInfo.DetailedState state) {
		// Only CONNECTED yields a connected, available NetworkInfo; every other detailed state is
		// reported with state DISCONNECTED.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0,
				state == NetworkInfo.DetailedState.CONNECTED, state == NetworkInfo.DetailedState.CONNECTED
						? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The shadow factory takes no type name, so mTypeName is set by reflection.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	private void network(NetworkInfo info, boolean noConnectivity) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected network leaves no active network at all, as on a device that has lost its
		// only link.
		shadowOf(cm).setActiveNetworkInfo(info.isConnected() ? info : null);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity);
		host.app.sendBroadcast(change);
	}

	@Test
	public void registrationFollowsTheNetwork() {
		SipService service = startRegistered();
		assertTrue(service.isRegistered());
		assertEquals("Registered", service.getRegStatus());

		// A disconnected Wi-Fi with noConnectivity true is expected to produce a Not Registered
		// broadcast.
		network(wifi(NetworkInfo.DetailedState.DISCONNECTED), true);
		host.waitUntil("unregistered", 30000, () -> regStatus.contains("Not Registered"));
		assertFalse(service.isRegistered());

		regStatus.clear();
		network(wifi(NetworkInfo.DetailedState.CONNECTED), false);
		host.waitUntil("registered again", 30000, () -> regStatus.contains("Registered"));
		assertTrue(service.isRegistered());
	}

	@Test
	public void mobileDataStartsTheRegistrationThatWaitedForANetwork() {
		host.signIn("1001", "sip-1001");
		// The phone was last on mobile data, and the app starts with no network.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("previous_network", 2).commit();
		// With no active network, the service start is expected to leave the SIP stack
		// uninitialised.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.app.startService(new Intent(host.app, SipService.class));
		host.pump();
		assertFalse(MyApplication.isSipStackInitialized);

		// Connecting mobile data should then complete the registration that was left waiting.
		network(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.CONNECTED), false);
		host.waitUntil("registration on mobile data", 30000, () -> regStatus.contains("Registered"));
	}

	@Test
	public void theServiceStopsOnlyWhenNoCallIsUnderWay() throws Exception {
		SipService service = startRegistered();
		// The message id 0 is used for the new call; sendMessage returns the call id that ENDCALL
		// needs later.
		UAControl.Message call = SipService.uaCtrl.new Message("MAKECALL", 0);
		call.addAttribute("Number", "5550001");
		int callId = SipService.uaCtrl.sendMessage(call);
		host.waitUntil("the call", 30000, () -> SipService.uaCtrl.getCallstate() != Consts.CallState.UA_STATE_IDLE);
		// While the call state is not idle, stopSipService returns 0 and the same service instance
		// stays running.
		assertEquals(0, MyApplication.stopSipService());
		assertSame(service, SipService.getService());

		SipService.uaCtrl.sendMessage(SipService.uaCtrl.new Message("ENDCALL", callId));
		host.waitUntil("idle", 30000, () -> SipService.uaCtrl.getCallstate() == Consts.CallState.UA_STATE_IDLE);
		// Once idle it returns 1. After the looper runs, the static service is gone and the
		// softswitch drops the registration.
		assertEquals(1, MyApplication.stopSipService());
		host.pump();
		assertNull(SipService.getService());
		host.waitUntil("unregistered at the softswitch", 30000, () -> !AppHost.softswitch().isRegistered("1001"));
	}

	@Test
	public void aPhoneCallMutesTheCallStreamWhenItEnds() {
		// No sign-in or service start happens here; only the phone state broadcasts, their toasts
		// and the audio stream are checked.
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals("Call from:5550199", ShadowToast.getTextOfLatestToast());

		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals("Call from:5550199", ShadowToast.getTextOfLatestToast());
		// Off-hook leaves the call stream unmuted; the return to idle mutes it.
		assertFalse(audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));

		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals("Detected call hangup event", ShadowToast.getTextOfLatestToast());
		assertTrue(audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));
	}

	/** The phone's call state changes, as the phone broadcasts it for a call from 5550199. */
	private void phoneState(String state) {
		// Pumps after sending so the receivers have run before the caller asserts.
		Intent change = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		change.putExtra(TelephonyManager.EXTRA_STATE, state);
		change.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550199");
		host.app.sendBroadcast(change);
		host.pump();
	}
}
