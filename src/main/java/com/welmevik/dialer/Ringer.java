/*
 * Looks up the default ringtone once, at construction; ring starts it only when it is silent, and
 * stopRing stops it.
 */
package com.welmevik.dialer;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Plays the phone's default ringtone for an incoming call.
 */
public class Ringer {
	private final Ringtone ringtone;

	public Ringer(Context context) {
		// getRingtone may return null, which is why both methods check the field.
		ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	public void ring() {
		if (ringtone != null && !ringtone.isPlaying()) {
			ringtone.play();
		}
	}

	public void stopRing() {
		if (ringtone != null) {
			ringtone.stop();
		}
	}
}
