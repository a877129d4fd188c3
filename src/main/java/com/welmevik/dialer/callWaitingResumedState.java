/*
 * Layout state that shows the number from the ConnectedCall's call-waiting bundle as the contact
 * details, rather than its main bundle.
 */
package com.welmevik.dialer;

import android.util.Log;

class callWaitingResumedState extends CallServiceState {
	public callWaitingResumedState(ConnectedCall cc1){
		cc=cc1;
	}

	@Override
	public void Layout() {
		cc.setContactsDetails(""+cc.getCallwaitingBundle().getString("number"));
		Log.v("cw layoutstate:","cw ResumedState");
	}
}
