/*
 * Broadcasts the ERROR_TRANSFER action with no extra data each time it is executed.
 */
package com.welmevik.dialer;

/* Error Message*/

class TransferError extends Command {

	@Override
	public void execute(UAControl.CallInfo callinfo){

		UAControl.broadcastMsg("com.welmevik.dialer.custom.intent.action.ERROR_TRANSFER",null);

	}

}
