package org.webrtc;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  Makes peer connections, streams, sources and tracks.
 */
public class PeerConnectionFactory {

	public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
		return new PeerConnection(observer);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public VideoSource createVideoSource() {
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		// The source is ignored here.
		return new VideoTrack(id);
	}

	public void dispose() {
	}
}
