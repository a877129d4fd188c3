package org.webrtc;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  Told when a description is made or set.
 */
public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
