package com.welmevik.dialer;

/**
 * Layout of the call screen for one call-waiting state.
 */
abstract class CallServiceState {
	ConnectedCall cc;

	/**
	 * ConnectedCall calls this each time the front call or the waiting state changes.
	 */
	public abstract void Layout();
}
