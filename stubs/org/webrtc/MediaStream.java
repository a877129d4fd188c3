package org.webrtc;

import java.util.LinkedList;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  A stream of video tracks.
 */
public class MediaStream {
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
	private final String label;

	public MediaStream(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}
}
