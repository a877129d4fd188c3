/*
 * Shows a splash layout and routes the user by the signinpref flag. A signed-in user goes straight
 * to Tabbar, and anyone else reaches LoginActivity after a 3000 ms delay. In both paths a tel: URI
 * in the launching intent is turned into a number and passed on as the NUMBER extra. The Handler
 * holds the delayed start, and onDestroy clears its queue.
 */
package com.welmevik.newdesign;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dralalin.dialer.R;

public class Splashscreen extends Activity {

	/**
	 * Created with the activity on the main thread, so the posted runnable runs on the main
	 * thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_splashscreen);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isSignedIn =  settings.getBoolean("signinpref", false);
		
			if(isSignedIn){
				Log.d("Splash","handle call");
				Intent tabbarIntent = new Intent(getApplicationContext(),	Tabbar.class);
				Intent receivedIntent = getIntent();
                Uri uri = receivedIntent.getData();
                if (uri != null) {
                	// Only tel URIs are read. Any other scheme is ignored, and no extra is added.
                	if("tel".equals(uri.getScheme())) {
                		//Pass the parsed out number on to trigger the phone call 
                		String number = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
                		// When the number cannot be extracted, Tabbar starts without the NUMBER
                		// extra.
                		if (number != null) { 
                            tabbarIntent.putExtra("NUMBER", number);
                		}
                	}
                }
				startActivity(tabbarIntent);
				// The splash finishes so that back from Tabbar does not return to it.
				finish();
			}
			else
			{
				Runnable runnable = new Runnable() {
			
					@Override 
					public void run() {

						Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
						Intent newIntent = getIntent();
		                Uri uri = newIntent.getData();
		                if (uri != null) {
		                	if("tel".equals(uri.getScheme())) {
		                		//Pass the parsed out number on to trigger the phone call 
		                		String number = PhoneNumberUtils.getNumberFromIntent(getIntent(), Splashscreen.this);
		                		if (number != null) { 
		                            loginIntent.putExtra("NUMBER", number);
		                		}
		                	}
		                }
						startActivity(loginIntent);
						finish();
					}
				};
				// Pressing back during the 3 seconds destroys the splash, and onDestroy removes this
				// task, so login does not open.
				handler.postDelayed(runnable,3000);
			}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() 
	{
		// A null token removes every pending callback and message, including the delayed login
		// start.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
}
