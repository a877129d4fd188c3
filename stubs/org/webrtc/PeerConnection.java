/*
 * Negotiates without network or media: descriptions list one VP9 video line per local track; the
 * remote stream comes from the remote description's first msid line.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: a peer connection that negotiates for real but carries no media. Its descriptions
 * name the local streams' tracks; once both descriptions are set and a remote candidate has
 * arrived through the app's signalling, it reports CONNECTED and the remote stream the remote
 * description named.
 */
public class PeerConnection {

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public interface Observer {
		void onIceCandidate(IceCandidate candidate);

		void onIceConnectionChange(IceConnectionState state);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);
	}

	private static final Random RANDOM = new Random();
	private final Observer observer;
	private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
	private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	private SessionDescription local;
	private SessionDescription remote;
	private MediaStream remoteStream;
	private IceConnectionState state = IceConnectionState.NEW;

	PeerConnection(Observer observer) {
		this.observer = observer;
	}

	public boolean addStream(MediaStream stream) {
		return localStreams.add(stream);
	}

	private SessionDescription describe(SessionDescription.Type type) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		for (MediaStream stream : localStreams) {
			for (VideoTrack track : stream.videoTracks) {
				sdp.append("m=video 9 RTP/SAVPF 100\r\na=rtpmap:100 VP9/90000\r\na=msid:").append(stream.label()).append(' ')
						.append(track.id()).append("\r\n");
			}
		}
		return new SessionDescription(type, sdp.toString());
	}

	public void createOffer(SdpObserver sdpObserver) {
		sdpObserver.onCreateSuccess(describe(SessionDescription.Type.OFFER));
	}

	public void createAnswer(SdpObserver sdpObserver) {
		if (remote == null || remote.type != SessionDescription.Type.OFFER) {
			sdpObserver.onCreateFailure("No remote offer to answer");
			return;
		}
		sdpObserver.onCreateSuccess(describe(SessionDescription.Type.ANSWER));
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		local = sdp;
		sdpObserver.onSetSuccess();
		// Unlike the real engine, which gathers network candidates, this reports one loopback
		// candidate on a random port 49152 to 65535 each time a local description is set.
		observer.onIceCandidate(new IceCandidate("video", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
				+ (49152 + RANDOM.nextInt(16384)) + " typ host"));
		checkConnected();
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		remote = sdp;
		Matcher track = Pattern.compile("a=msid:(\\S+) (\\S+)").matcher(sdp.description);
		if (track.find()) {
			remoteStream = new MediaStream(track.group(1));
			remoteStream.addTrack(new VideoTrack(track.group(2)));
		}
		sdpObserver.onSetSuccess();
		checkConnected();
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		remoteCandidates.add(candidate);
		checkConnected();
		return true;
	}

	private void checkConnected() {
		if (state == IceConnectionState.NEW && local != null && remote != null && !remoteCandidates.isEmpty()) {
			// Jumps from NEW straight to CONNECTED, skipping CHECKING, with no connectivity check.
			state = IceConnectionState.CONNECTED;
			observer.onIceConnectionChange(state);
			if (remoteStream != null) {
				observer.onAddStream(remoteStream);
			}
		}
	}

	public void close() {
		if (state == IceConnectionState.CONNECTED && remoteStream != null) {
			observer.onRemoveStream(remoteStream);
		}
		state = IceConnectionState.CLOSED;
		observer.onIceConnectionChange(state);
	}
}
