package org.webrtc;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  A renderer of a track's frames into its callbacks.
 */
public class VideoRenderer {
	/** Where frames are drawn; VideoRendererGui hands these out. */
	public interface Callbacks {
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
