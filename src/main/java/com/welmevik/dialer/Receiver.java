/*
 * Reacts to connectivity-change broadcasts only while MyApplication reports the SIP service active
 * and its uaCtrlInitializedVariable flag is set. Loss of connectivity calls resumeNetwork. A
 * connected WIFI network, or a MOBILE network when the current soft phone allows data, initializes
 * the SIP stack through SipService if it is not yet initialized, and otherwise calls
 * resumeNetwork. Any other connected network type calls resumeNetwork.
 */
package com.welmevik.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import com.welmevik.ProductFactory.SoftPhone;
import com.welmevik.ProductFactory.SoftPhoneFactory;

public class Receiver extends BroadcastReceiver {
	
	public static final String TAG = "Receiver";

	private static final Long SYNCTIME = 1500L;
	private static final String LASTTIMESYNC = "DATE";
	SharedPreferences sharedPreferences;

	@Override
	public void onReceive(Context context, Intent _intent) {
		if (!_intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || !MyApplication.isSipServiceActive) {
			return;
		}

		NetworkInfo info = _intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		Log.i("", "Network info [" + info + "]");

		Boolean noConnectivity = _intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
		// When this flag is false, the broadcast is only logged and dropped, and this method does
		// not retry it.
		if(!MyApplication.uaCtrlInitializedVariable){
			Log.i("", "Network broadcast received while SIP service not ready");
			return;
		}

		// The non-short-circuit | evaluates both operands, so info is dereferenced even when
		// noConnectivity is true.
		if (noConnectivity | (info.getState() == State.DISCONNECTED)) {
			MyApplication.resumeNetwork();

		} else if (info.getState() == State.CONNECTED) {
			SoftPhoneFactory softPhoneFactory = SoftPhoneFactory.getInstance();
			SoftPhone softPhone = softPhoneFactory.getCurrentProduct(); 
			// Read for every connected network, but it only affects the MOBILE branch; WIFI goes
			// ahead regardless of it.
			boolean networkdataallowed = softPhone.dataAllowed();

			// Type names are compared case-sensitively as "WIFI" and "MOBILE"; any other type also
			// goes to resumeNetwork.
			if(info.getTypeName().equals("WIFI")){
				if (!MyApplication.isSipStackInitialized) {	
					SipService.getService().init();
				} else {
					MyApplication.resumeNetwork();
				}
			}else if(info.getTypeName().equals("MOBILE") && networkdataallowed){
				//checks to see if sip stack is initialized
				if (!MyApplication.isSipStackInitialized) {	
					SipService.getService().init();
				} else {
					MyApplication.resumeNetwork();
				}

			}else{
				MyApplication.resumeNetwork();
			}
		}
	}


}
