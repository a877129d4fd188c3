/*
 * Drives video-call signalling between the app, signed in as 1001, and the Smack connection `ben`,
 * logged in as 1002 on the local XMPP server. Setup turns on the video permission and records
 * every chat body `ben` receives. It then launches Tabbar, waits for SIP registration and waits
 * until a first message is stored in the 1002 thread. Signalling travels as chat text: a bare
 * header, or a header followed by JSON with "type" and "payload". Helpers send these and pump the
 * host until `ben` has seen the expected reply. Tests check the connecting dialog, toasts, the
 * call timer, the history line stored in the thread and the audio state.
 */
package com.welmevik.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.chat.databases.MessageDataSource;
import com.welmevik.chat.databases.MessageModel;
import com.welmevik.chat.ui.MyChatManager;
import com.welmevik.dialer.SipService;
import com.welmevik.newdesign.Tabbar;
import com.welmevik.testing.AppHost;
import com.welmevik.testing.Xmpp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The other side of each call is Ben's phone, speaking the call's chat signalling. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	private static final String BEN_SDP = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 RTP/SAVPF 100\r\na=msid:ben benv0\r\n";

	private AppHost host;
	private XMPPConnection ben;
	/**
	 * Copy-on-write, because Smack's listener thread appends while the test thread streams over
	 * the list.
	 */
	private final List<String> benGot = new CopyOnWriteArrayList<String>();

	@Before
	public void start() throws Exception {
		Xmpp.start();
		host = new AppHost();
		host.signIn("1001", "sip-1001");
		// With "1" the call button shows; the fourth test sets "0" to hide it.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("AllowDralaLinVideo", "1").commit();
		ben = Xmpp.login("1002", "sip-1002");
		ben.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				benGot.add(((Message) packet).getBody());
			}
		}, new MessageTypeFilter(Message.Type.chat));
		Tabbar tabs = host.launch(Tabbar.class, new Intent());
		host.awaitRegistration();
		benSays("hello");
		Tabbar.mTabHost.setCurrentTabByTag("Chat");
		// The first message creates the thread, so a size of one means only "hello" is stored.
		host.waitUntil("the chat", 30000, () -> stored().size() == 1);
	}

	@After
	public void stop() {
		// Disconnects the remote client before ending the app's services and screens.
		ben.disconnect();
		host.close();
	}

	private void benSays(String text) {
		Message message = new Message("1001@127.0.0.1", Message.Type.chat);
		message.setBody(text);
		ben.sendPacket(message);
	}

	private void benSignals(String type, JSONObject payload) throws Exception {
		JSONObject message = new JSONObject();
		message.put("type", type);
		message.put("payload", payload);
		// Example: benSignals("init", null) sends the header followed by {"type":"init"}, because
		// org.json's put drops a key whose value is null.
		benSays(MyChatManager.WEBRTC_HEADER_MESSAGE + message);
	}

	private JSONObject benAwaits(String type) throws Exception {
		// Matches the compact JSON text "type":"X" and returns the first such body; benGot is
		// never cleared within a test, so an earlier message of the same type would be returned.
		host.waitUntil("Ben's " + type, 30000, () -> benGot.stream().anyMatch(body -> body.contains("\"type\":\"" + type + "\"")));
		String body = benGot.stream().filter(text -> text.contains("\"type\":\"" + type + "\"")).findFirst().get();
		// The header is cut off by its length before the rest is parsed as JSON.
		return new JSONObject(body.substring(MyChatManager.WEBRTC_HEADER_MESSAGE.length()));
	}

	private void benAwaitsText(String header) {
		host.waitUntil("Ben's " + header, 30000, () -> benGot.stream().anyMatch(body -> body.startsWith(header)));
	}

	/** The texts of Ann's thread with Ben. */
	private List<String> stored() {
		// Opens the 1002 thread's store, copies out the message texts and closes it, so each call
		// sees what is stored at that moment.
		MessageDataSource messages = new MessageDataSource(host.app);
		messages.open("1002");
		List<String> texts = new ArrayList<String>();
		for (MessageModel message : messages.getAllMessage("1002")) {
			texts.add(message.getText());
		}
		messages.close();
		return texts;
	}

	private void openThread() {
		// The same action a chat notice opens, so Tabbar shows the thread with 1002.
		Intent open = new Intent("com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD");
		open.putExtra("from", "1002");
		host.launch(Tabbar.class, open);
	}

	/** Ann calls Ben from the chat thread; returns her call screen once Ben's phone rings. */
	private RTCActivity annCalls() {
		openThread();
		// The thread's header button starts the call, and waitFor pumps until the call screen is
		// on top.
		host.top().findViewById(R.id.rightHeaderImageButton).performClick();
		RTCActivity call = host.waitFor(RTCActivity.class, 30000);
		// The incoming header reaching `ben` is what marks the call as ringing on the other side.
		benAwaitsText(MyChatManager.WEBRTC_HEADER_INCOMING);
		return call;
	}

	private JSONObject benCandidate() throws Exception {
		JSONObject candidate = new JSONObject();
		candidate.put("label", 0);
		candidate.put("id", "video");
		candidate.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host");
		return candidate;
	}

	private JSONObject benDescription(String type) throws Exception {
		JSONObject sdp = new JSONObject();
		sdp.put("type", type);
		sdp.put("sdp", BEN_SDP);
		return sdp;
	}

	private Dialog connectingDialog() {
		// The most recent dialog must be the one whose status text reads "Connecting...".
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Connecting...", ((TextView) dialog.findViewById(R.id.txtstatus)).getText().toString());
		return dialog;
	}

	@Test
	public void annCallsBenConnectsAndEndsTheCall() throws Exception {
		RTCActivity call = annCalls();
		Dialog connecting = connectingDialog();
		assertTrue(connecting.isShowing());
		// Ben's ready signal comes ten seconds late, over a slow network.
		Message ready = new Message("1001@127.0.0.1", Message.Type.chat);
		ready.setBody(MyChatManager.WEBRTC_HEADER_READY_1);
		// The delay stamp dates the ready signal ten seconds back. The app still answers with the
		// second ready header, and the asserted toast appears.
		ready.addExtension(new DelayInformation(new Date(System.currentTimeMillis() - 10000)));
		ben.sendPacket(ready);
		benAwaitsText(MyChatManager.WEBRTC_HEADER_READY_2);
		assertEquals("Bandwidth or connectivity issues", ShadowToast.getTextOfLatestToast());
		// From here the caller's order is: init from `ben`, an offer and a candidate from the app,
		// then an answer and a candidate from `ben`. The dialog closing means the call is
		// connected.
		benSignals("init", null);
		JSONObject offer = benAwaits("offer");
		assertTrue(offer.getJSONObject("payload").getString("sdp").contains("m=video"));
		benAwaits("candidate");
		benSignals("answer", benDescription("answer"));
		benSignals("candidate", benCandidate());
		host.waitUntil("connected", 30000, () -> !connecting.isShowing());
		// Moves the looper clock two seconds so the timer has updated before it is read.
		host.advance(2000);
		assertTrue(((TextView) call.findViewById(R.id.timer)).getText().toString().startsWith("00:00:0"));

		// Ending the call sends the disconnect header, closes the call screen and stores "Outgoing
		// video call." in the thread.
		call.findViewById(R.id.end_video_button).performClick();
		benAwaitsText(MyChatManager.WEBRTC_HEADER_DISCONNECT);
		host.waitUntil("the end", 30000, () -> !(host.top() instanceof RTCActivity));
		assertTrue(stored().contains("Outgoing video call."));
		// The call timer stops with the call (it counts the phone's real seconds).
		String ended = ((TextView) call.findViewById(R.id.timer)).getText().toString();
		// A real 1.1-second sleep, so a timer still counting real seconds would have ticked before
		// it is read again.
		Thread.sleep(1100);
		host.advance(200);
		assertEquals(ended, ((TextView) call.findViewById(R.id.timer)).getText().toString());
	}

	@Test
	public void benCallsAnnWhoAnswersUntilBenHangsUp() throws Exception {
		// An incoming header from `ben` opens the call screen, with 1002 as callerId.
		benSays(MyChatManager.WEBRTC_HEADER_INCOMING);
		RTCActivity call = host.waitFor(RTCActivity.class, 30000);
		assertEquals("1002", call.getIntent().getStringExtra("callerId"));
		Dialog connecting = connectingDialog();
		// Roles are swapped from the outgoing case: the app sends the first ready header and init,
		// `ben` offers, and the app answers.
		benAwaitsText(MyChatManager.WEBRTC_HEADER_READY_1);
		benSays(MyChatManager.WEBRTC_HEADER_READY_2);
		benAwaits("init");
		benSignals("offer", benDescription("offer"));
		benSignals("candidate", benCandidate());
		JSONObject answer = benAwaits("answer");
		assertNotNull(answer.getJSONObject("payload").getString("sdp"));
		benAwaits("candidate");
		host.waitUntil("connected", 30000, () -> !connecting.isShowing());

		benSays(MyChatManager.WEBRTC_HEADER_DISCONNECT);
		host.waitUntil("the end", 30000, () -> !(host.top() instanceof RTCActivity));
		assertTrue(stored().contains("Incoming video call."));
	}

	@Test
	public void declinedMissedAndRefusedCallsAreMarked() throws Exception {
		annCalls();
		// Declining from the connecting dialog sends the disconnect header and stores "Cancelled
		// video call".
		connectingDialog().findViewById(R.id.btnDecline).performClick();
		benAwaitsText(MyChatManager.WEBRTC_HEADER_DISCONNECT);
		host.waitUntil("the end", 30000, () -> !(host.top() instanceof RTCActivity));
		host.waitUntil("cancelled", 30000, () -> stored().contains("Cancelled video call"));

		benSays(MyChatManager.WEBRTC_HEADER_INCOMING);
		host.waitFor(RTCActivity.class, 30000);
		// Hanging up before the call is answered closes the screen and stores "Missed video call".
		benSays(MyChatManager.WEBRTC_HEADER_DISCONNECT);
		host.waitUntil("missed", 30000, () -> !(host.top() instanceof RTCActivity)
				&& stored().contains("Missed video call"));

		// Back on a ringing call leaves it, and the phone's audio is as it was before.
		benSays(MyChatManager.WEBRTC_HEADER_INCOMING);
		host.waitFor(RTCActivity.class, 30000).onBackPressed();
		// Pumps so the activity's finish and its audio reset run before the checks.
		host.pump();
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

		openThread();
		// With SipService's video call status set to true, the call button only shows a toast and
		// opens no call screen.
		SipService.getService().setVideoCallStatus(true);
		host.top().findViewById(R.id.rightHeaderImageButton).performClick();
		assertEquals("Video call cann't be completed", ShadowToast.getTextOfLatestToast());
		assertFalse(host.top() instanceof RTCActivity);
	}

	@Test
	public void withoutTheVideoPermissionTheButtonIsHidden() {
		// Set after setup; the Tabbar that openThread launches reads the new value and hides the
		// button.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("AllowDralaLinVideo", "0").commit();
		openThread();
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.rightHeaderImageButton).getVisibility());
	}

	@Test
	public void anUnansweredCallFailsAfterNinetySeconds() throws Exception {
		annCalls();
		Dialog connecting = connectingDialog();
		// Allows up to 100 seconds for the dialog to close on its own. The app then sends the
		// disconnect header and stores "Failed video call".
		host.waitUntil("the timeout", 100000, () -> !connecting.isShowing());
		benAwaitsText(MyChatManager.WEBRTC_HEADER_DISCONNECT);
		host.waitUntil("failed", 30000, () -> stored().contains("Failed video call"));
	}
}
