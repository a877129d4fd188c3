package org.webrtc;

/**
 * STAND-IN for the WebRTC engine (org.webrtc), whose served builds ship only Android native
 * libraries: only the members RTCActivity and WebRtcClient use.  An offer or answer.
 */
public class SessionDescription {
	public enum Type {
		OFFER, ANSWER;

		public String canonicalForm() {
			return name().toLowerCase();
		}

		public static Type fromCanonicalForm(String canonical) {
			return Type.valueOf(canonical.toUpperCase());
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
