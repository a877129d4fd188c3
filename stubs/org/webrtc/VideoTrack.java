package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  A video track; its renderers are kept, as no frames are decoded here.
 */
public class VideoTrack {
	private final String id;
	private final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

	public VideoTrack(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public void addRenderer(VideoRenderer renderer) {
		renderers.add(renderer);
	}
}
