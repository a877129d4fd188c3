package com.welmevik.dialer;

class Transferred extends Command
{
	/**
	 * Generate a specific event to notify the dialer that the succesful blind
	 * transfer happened
	 */
	@Override
	public void execute(UAControl.CallInfo callinfo) 
	{		
		// The call info passed in is not used; the broadcast carries null extras.
		UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.SUCCESSFUL_BLIND_TRANSFER", null);
	}
}
