/*
 * Shows a toast when a phone state broadcast reports a ringing call, with the caller's number.
 * When the state returns to idle, it shows a toast, asks for transient audio focus on the
 * voice-call stream and mutes that stream.
 */
package com.welmevik.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class MyCallReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		
		  if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)){
			  String incomingNumber = intent.getStringExtra(
                      TelephonyManager.EXTRA_INCOMING_NUMBER);
			  Toast.makeText(context, "Call from:" + incomingNumber, Toast.LENGTH_LONG).show();
		  }
		  else if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)){
			  Toast.makeText(context, "Detected call hangup event", Toast.LENGTH_LONG).show();
			  AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			  // A null listener means focus changes are not reported back. The result is only
			  // logged, and muting happens whether focus was granted or denied.
			  int res = amanager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			  Log.d("Reciever", "Audio focus requested: " +  (res==AudioManager.AUDIOFOCUS_REQUEST_GRANTED?"Granted":"Denied"));
			  amanager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
		  }
	    
	  }
	 
}
