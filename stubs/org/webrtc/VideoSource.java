package org.webrtc;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  The camera's video source: it stops and restarts, and
 * switches between the front and back camera.
 */
public class VideoSource {
	private boolean running = true;
	private boolean frontCamera = true;

	public void stop() {
		running = false;
	}

	public void restart() {
		running = true;
	}

	public void switchCamera() {
		frontCamera = !frontCamera;
	}

	public void dispose() {
		running = false;
	}
}
