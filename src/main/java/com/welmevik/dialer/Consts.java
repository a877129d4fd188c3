package com.welmevik.dialer;

public class Consts {

	/** State of the user agent's call. */
	public enum CallState {
		UA_STATE_IDLE, UA_STATE_OUTGOING_CALL, UA_STATE_INCOMING_CALL, UA_STATE_INCALL
	}

	/**
	 * Codec order of the SIP offer; the priority code is what is stored as "defaultcodec" and handed
	 * to SipService.switchCodecs.
	 */
	public enum CodecSelection {
		/**
		 * The numbers are what is stored, not the ordinals, so reordering is harmless but
		 * renumbering breaks saved settings.
		 */
		NOG729(0), G729FIRST(1), G729SECOND(2), ALLG729(3);

		private final int priorityCode;

		private CodecSelection(int priorityCode) {
			this.priorityCode = priorityCode;
		}

		public int getPriorityCode() {
			return priorityCode;
		}
	}

	public enum CallType {
		INCOMINGCALL, OUTGOINGCALL, MISSEDCALL
	}
}
