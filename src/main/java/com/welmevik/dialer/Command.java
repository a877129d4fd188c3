package com.welmevik.dialer;

/**
 * One handler of a user agent event; UAControl picks it by the event's name.
 */
abstract class Command {
	/**
	 * callinfo.msg carries the event's id and attributes, read with getAttribute.
	 */
	public abstract void execute(UAControl.CallInfo callinfo);
}
