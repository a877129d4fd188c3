package com.welmevik.pushnotification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each push to GCMIntentService, keeping the phone awake until the service has handled it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent, extras included, is made explicit for GCMIntentService in this package.
		intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
		startWakefulService(context, intent);
		// RESULT_OK tells the sender of an ordered broadcast that the push was taken.
		setResultCode(Activity.RESULT_OK);
	}
}
