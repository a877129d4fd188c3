/*
 * Handles a registration response by reading the message's State attribute; a missing State does
 * nothing. When SipService exists, its registered flag and status text change only on a real
 * transition, and REG_STATUS is broadcast for that transition alone.
 */
package com.welmevik.dialer;

import android.os.Bundle;
import android.util.Log;

/*Register Response */
class RegisterCall extends Command{

	@Override
	public void execute(UAControl.CallInfo callinfo){
		String regstatus= callinfo.msg.getAttribute("State");
		if(regstatus!=null){
			// Any state other than "registered", compared case-insensitively, counts as not
			// registered.
			if(regstatus.equalsIgnoreCase("registered")){
				if(SipService.getService()!=null){
					//if it is not already registered, then edit its status to be registered
					if(!SipService.getService().isRegistered()){
						SipService.getService().setRegStatus("Registered");
						SipService.getService().setRegistered(true);

						//sending a registered broadcast
						Bundle Data= new Bundle();
						Data.putString("RegStatus", "Registered");
						UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.REG_STATUS",Data);	

					}
				}
			}else{
				if(SipService.getService()!=null){
					if(SipService.getService().isRegistered()){
						SipService.getService().setRegStatus("Not Registered");
						SipService.getService().setRegistered(false);	
						Log.d("Command", "Send unregistered");	
						//sending a unregistered broadcast
						Bundle Data= new Bundle();
						Data.putString("RegStatus", "Not Registered");
						UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.REG_STATUS",Data);
					}
				}
			}

			// Sent on every response that carries a State, even when nothing changed, so
			// STOP_PROGRESS_DIALOG listeners always receive the current status.
			if(SipService.getService()!=null){
				Bundle Data= new Bundle();
				if(regstatus.equalsIgnoreCase("registered")){
					Data.putString("RegStatus", "Registered");
				}else{
					Data.putString("RegStatus", "Not Registered");
				}
				UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG",Data);
			}
		}
	}

}
