/*
 * Hosts the three tabs in a FragmentTabHost that draws into realtabcontent. The host is kept in a
 * static field so other screens can reach it. On create and on every new intent, handleIntent
 * dials a passed number, either at once or after SipService's registration broadcast. It can also
 * switch to the History tab, or to the Chat tab followed by a conversation broadcast. Resume and
 * pause are reported to MyApplication, and onDestroy unregisters a dial receiver still waiting.
 */
package com.welmevik.newdesign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.dralalin.dialer.R;
import com.welmevik.chat.ui.ChatListFragment;
import com.welmevik.dialer.MyApplication;
import com.welmevik.dialer.SipService;

/**
 * The signed-in app: tabs History, Chat and Settings, whose screens all replace realtabcontent.
 */
public class Tabbar extends FragmentActivity {

	/**
	 * Static, so it points at the most recently created Tabbar's host.
	 */
	public static FragmentTabHost mTabHost;
	private BroadcastReceiver dialWhenRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbar);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// Every tab fragment is placed in realtabcontent, the same container SettingsFragment
		// replaces for its sub-screens.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("History").setIndicator(getString(R.string.title_history)),
				CallLogListInternal.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("Chat").setIndicator(getString(R.string.title_chat)),
				ChatListFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("Settings").setIndicator(getString(R.string.title_settings)),
				SettingsFragment.class, null);
		// Asked even while it runs: a sign-in screen pausing may just have asked to stop it.
		startService(new Intent(this, SipService.class));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * NUMBER (a tel: link) is dialled once SipService answers; SHOW_CALLLOG opens the history and
	 * SHOW_CHATTHREAD the chat thread of the intent's "from".
	 */
	private void handleIntent(Intent intent) {
		if (intent.hasExtra("NUMBER")) {
			final String number = intent.getStringExtra("NUMBER");
			// Removing the extra means a later handleIntent on this same Intent object, such as a
			// re-read of getIntent(), does not dial the number again.
			intent.removeExtra("NUMBER");
			// If SipService is up and registered, the call starts now. Otherwise it waits for the
			// next STOP_PROGRESS_DIALOG broadcast.
			if (SipService.getService() != null && SipService.getService().isRegistered()) {
				new MyApplication.CallHTTP("0", number, this).execute();
			} else {
				dialWhenRegistered = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent registration) {
						// The receiver unregisters itself and clears the field, so onDestroy skips
						// it. It dials on that broadcast without reading the RegStatus extra.
						unregisterReceiver(this);
						dialWhenRegistered = null;
						new MyApplication.CallHTTP("0", number, Tabbar.this).execute();
					}
				};
				registerReceiver(dialWhenRegistered, new IntentFilter("com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG"));
			}
		}
		if ("com.welmevik.dialer.custom.intent.action.SHOW_CALLLOG".equals(intent.getAction())) {
			mTabHost.setCurrentTabByTag("History");
		} else if ("com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD".equals(intent.getAction())) {
			mTabHost.setCurrentTabByTag("Chat");
			// Posting queues the broadcast behind the current work on the main thread, so it goes
			// out after the tab switch has been handled.
			mTabHost.post(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(new Intent("com.welmevik.dialer.custom.intent.action.START_CONVERSATION"));
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
	}

	@Override
	protected void onDestroy() {
		// This releases only a receiver still waiting to dial. One that already fired has nulled
		// the field.
		if (dialWhenRegistered != null) {
			unregisterReceiver(dialWhenRegistered);
		}
		super.onDestroy();
	}
}
