/*
 * Drives one peer connection whose signalling travels as chat text. The broadcast receiver keeps
 * only broadcasts for this remote party, answers the ready handshake and passes JSON messages to
 * onMessage. onMessage builds the connection and feeds it remote descriptions and candidates. The
 * two observers send local descriptions and candidates back through sendMessage and pass failures
 * to the listener. The constructor starts listening. start() must run before an init or offer
 * arrives if the local stream is to be added. onDestroy closes the connection, then disposes the
 * factory and stops listening.
 */
package com.welmevik.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.welmevik.chat.ui.MyChatManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;

import javax.microedition.khronos.egl.EGLContext;

/**
 * One side of a video call. Its signalling goes through the chat: WEBRTC_HEADER_MESSAGE + JSON
 * {type, payload} to the other party, answered from the BROADCAST_VIDEO_CALL_REQUEST_MESSAGE
 * broadcast. The called side says it is up with READY_1; the caller answers READY_2 and is ready
 * to call, the called side on READY_2 is ready to answer with "init"; "init" makes the caller
 * offer, and the answer and candidates follow.
 */
public class WebRtcClient {

	private static final String TAG = "WebRtcClient";
	/**
	 * Prefix of the three signalling actions, which end in MESSAGE, DESTINATION_READY_ONE and
	 * DESTINATION_READY_TWO.
	 */
	private static final String ACTION = "com.welmevik.dialer.custom.intent.action.BROADCAST_VIDEO_CALL_REQUEST_";

	/** What the call screen is told. */
	public interface RtcListener {
		void onCallReady(String callId);

		void onStatusChanged(String newStatus);

		void onLocalStream(MediaStream localStream);

		void onAddRemoteStream(MediaStream remoteStream, int endPoint);

		void onRemoveRemoteStream(int endPoint);

		void onChangeLocalStream(MediaStream localStream);

		void onError(String msg);
	}

	public boolean isSessionEstablished;

	private final RtcListener listener;
	private final Activity activity;
	private final String remotePartySipNumber;
	private final PeerConnectionFactory factory = new PeerConnectionFactory();
	private MediaStream localStream;
	private VideoSource videoSource;
	private PeerConnection peerConnection;
	private boolean listening;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with no remotePartySipNumber extra gives null, which equalsIgnoreCase
			// treats as no match, so the broadcast is ignored.
			if (!remotePartySipNumber.equalsIgnoreCase(intent.getStringExtra("remotePartySipNumber"))) {
				return;
			}
			// A null call id tells the listener that READY_1 came in. A READY_2 instead passes the
			// party's number.
			if (intent.getAction().endsWith("DESTINATION_READY_ONE")) {
				send(MyChatManager.WEBRTC_HEADER_READY_2);
				listener.onCallReady(null);
			} else if (intent.getAction().endsWith("DESTINATION_READY_TWO")) {
				listener.onCallReady(remotePartySipNumber);
			} else {
				try {
					// Anything not a ready action is read as JSON from the "message" extra. A
					// parse failure is reported to the listener, not thrown.
					onMessage(new JSONObject(intent.getStringExtra("message")));
				} catch (JSONException e) {
					listener.onError("Bad video call message");
				}
			}
		}
	};

	private final PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
		public void onIceCandidate(IceCandidate candidate) {
			try {
				JSONObject payload = new JSONObject();
				// The keys label, id and candidate are read back under the same names when a
				// candidate message arrives in onMessage.
				payload.put("label", candidate.sdpMLineIndex);
				payload.put("id", candidate.sdpMid);
				payload.put("candidate", candidate.sdp);
				sendMessage(remotePartySipNumber, "candidate", payload);
			} catch (JSONException e) {
				listener.onError(e.getMessage());
			}
		}

		public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
			// Only CONNECTED and DISCONNECTED reach the listener, and CONNECTED is reported as
			// "CONNECTING". Other ICE states pass unreported.
			if (state == PeerConnection.IceConnectionState.CONNECTED) {
				listener.onStatusChanged("CONNECTING");
			} else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
				listener.onStatusChanged("DISCONNECTED");
			}
		}

		public void onAddStream(MediaStream stream) {
			// Remote streams are always reported at endpoint 1.
			listener.onAddRemoteStream(stream, 1);
		}

		public void onRemoveStream(MediaStream stream) {
			listener.onRemoveRemoteStream(1);
		}
	};

	private final SdpObserver sdpObserver = new SdpObserver() {
		/** The description goes out before it is set, so it reaches the other side ahead of its candidates. */
		public void onCreateSuccess(SessionDescription sdp) {
			try {
				JSONObject payload = new JSONObject();
				payload.put("type", sdp.type.canonicalForm());
				payload.put("sdp", sdp.description);
				sendMessage(remotePartySipNumber, sdp.type.canonicalForm(), payload);
			} catch (JSONException e) {
				listener.onError(e.getMessage());
			}
			// The same observer handles the set. A failure reaches onError through onSetFailure,
			// and success does nothing.
			peerConnection.setLocalDescription(this, sdp);
		}

		public void onSetSuccess() {
		}

		public void onCreateFailure(String error) {
			listener.onError(error);
		}

		public void onSetFailure(String error) {
			listener.onError(error);
		}
	};

	public WebRtcClient(RtcListener listener, Activity activity, String remotePartySipNumber, PeerConnectionParameters params,
			EGLContext eglContext) {
		this.listener = listener;
		this.activity = activity;
		this.remotePartySipNumber = remotePartySipNumber;
		// A new call: the other side's disconnect counts again, whoever ended the last call.
		MyChatManager.getInstance(activity).isVideoStopping = false;
		registerReceiver();
		// Only an activity started with a callerId extra sends READY_1 and so opens the handshake.
		if (activity.getIntent().hasExtra("callerId")) {
			send(MyChatManager.WEBRTC_HEADER_READY_1);
		}
	}

	/** Sends a chat text off the main thread. */
	private void send(final String text) {
		// Each send uses a fresh thread. A failure is only logged, so the other side may simply
		// never hear this message.
		new Thread() {
			@Override
			public void run() {
				try {
					MyChatManager.getInstance(activity).sendTextMessage(remotePartySipNumber, text);
				} catch (Exception e) {
					Log.e(TAG, "Unable to send WEBRTC msg", e);
				}
			}
		}.start();
	}

	/** Sends a signalling message of the given type to a party. */
	public void sendMessage(String to, String type, JSONObject payload) throws JSONException {
		JSONObject message = new JSONObject();
		message.put("type", type);
		message.put("payload", payload);
		MyChatManager.getInstance(activity).sendTextMessage(to, MyChatManager.WEBRTC_HEADER_MESSAGE + message.toString());
	}

	private void onMessage(JSONObject message) throws JSONException {
		String type = message.getString("type");
		JSONObject payload = message.optJSONObject("payload");
		// Both init and offer create a new connection here. The local stream is added only if
		// start() has already run.
		if (type.equals("init") || type.equals("offer")) {
			peerConnection = factory.createPeerConnection(peerObserver);
			if (localStream != null) {
				peerConnection.addStream(localStream);
			}
		}
		if (type.equals("init")) {
			peerConnection.createOffer(sdpObserver);
		} else if (type.equals("offer") || type.equals("answer")) {
			// Because the type string is the canonical form that onCreateSuccess sent, "offer" and
			// "answer" map straight back to SessionDescription types.
			peerConnection.setRemoteDescription(sdpObserver,
					new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), payload.getString("sdp")));
			if (type.equals("offer")) {
				peerConnection.createAnswer(sdpObserver);
			}
		} else if (type.equals("candidate") && peerConnection != null) {
			peerConnection.addIceCandidate(new IceCandidate(payload.getString("id"), payload.getInt("label"),
					payload.getString("candidate")));
		}
	}

	/** Starts the camera and reports the local stream. */
	public void start(String name) {
		// Only a video track is added. Its id is the name plus "v0", so start("stream") gives
		// "streamv0".
		videoSource = factory.createVideoSource();
		localStream = factory.createLocalMediaStream(name);
		localStream.addTrack(factory.createVideoTrack(name + "v0", videoSource));
		listener.onLocalStream(localStream);
	}

	public void switchLocalCameras() {
		// The camera is switched and the same stream object is reported again, so the listener can
		// redraw it.
		if (videoSource != null) {
			videoSource.switchCamera();
			listener.onChangeLocalStream(localStream);
		}
	}

	/**
	 * stop() pauses capture and onResume restarts it, whereas stopVideo disposes of the source.
	 */
	public void stopVideoSource() {
		if (videoSource != null) {
			videoSource.stop();
		}
	}

	public void stopVideo() {
		if (videoSource != null) {
			videoSource.dispose();
		}
	}

	public void onPause() {
		stopVideoSource();
	}

	public void onResume() {
		if (videoSource != null) {
			videoSource.restart();
		}
	}

	public void onDestroy() {
		// The connection is closed and dropped before the factory that made it is disposed.
		if (peerConnection != null) {
			peerConnection.close();
			peerConnection = null;
		}
		factory.dispose();
		unregisterReciever();
	}

	/** Listens for the other side's signalling; a second call while listening changes nothing. */
	public void registerReceiver() {
		// The flag lets register and unregister be called in any order and number. Without it, a
		// second unregister would make Android throw IllegalArgumentException.
		if (listening) {
			return;
		}
		listening = true;
		IntentFilter filter = new IntentFilter(ACTION + "MESSAGE");
		filter.addAction(ACTION + "DESTINATION_READY_ONE");
		filter.addAction(ACTION + "DESTINATION_READY_TWO");
		activity.registerReceiver(receiver, filter);
	}

	public void unregisterReciever() {
		if (listening) {
			listening = false;
			activity.unregisterReceiver(receiver);
		}
	}
}
