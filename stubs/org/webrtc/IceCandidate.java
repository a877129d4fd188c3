package org.webrtc;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  A transport candidate.
 */
public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}
}
