/*
 * Layout state that shows the number from the ConnectedCall's main bundle as the contact details
 * and logs the held state.
 */
package com.welmevik.dialer;

import android.util.Log;

class callWaitingHeldState extends CallServiceState {
	public callWaitingHeldState(ConnectedCall cc1){
		cc=cc1;
	}

	@Override
	public void Layout() {
		cc.setContactsDetails(""+cc.myBundle.getString("number"));
		Log.v("cw layoutstate:","cw HeldState");
	}
}
