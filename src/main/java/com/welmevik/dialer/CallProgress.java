package com.welmevik.dialer;

import android.content.Intent;
import android.os.Bundle;

/* Call progress */
class CallProgress extends Command {

	/**
	 * Broadcasts the call's new state to ConnectedCall; an incoming call while no other call is
	 * under way first opens the call screen.
	 */
	@Override
	public void execute(UAControl.CallInfo callinfo) {
		Bundle data = new Bundle();
		// The call id ties every later event to the right call in ConnectedCall.
		data.putInt("callId", callinfo.msg.id);
		data.putString("State", callinfo.msg.getAttribute("State"));
		data.putString("number", callinfo.msg.getAttribute("Number"));
		data.putString("Reason", callinfo.msg.getAttribute("Reason"));
		SipService service = SipService.getService();
		// Only an INCOMING state without a Reason opens the screen; the broadcast below goes out
		// in every case.
		if (service != null && "INCOMING".equals(data.getString("State")) && data.getString("Reason") == null) {
			Intent intent = new Intent(service, ConnectedCall.class);
			// Needed to start an activity from a Service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			data.putBoolean("incoming", true);
			intent.putExtras(data);
			service.startActivity(intent);
		}
		UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.CALL_STATE", data);
	}
}
