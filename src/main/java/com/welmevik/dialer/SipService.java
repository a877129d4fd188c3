package com.welmevik.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dralalin.dialer.R;
import com.welmevik.chat.ui.MyChatManager;
import com.welmevik.video.RTCActivity;

/**
 * Owns the SIP user agent for as long as the app is signed in: it registers with the account in
 * the preferences, follows network changes, and places and receives calls.
 */
public class SipService extends Service {

	private static final String TAG = "SipService";

	/**
	 * Set in onCreate and cleared in onDestroy; getService and ServiceInstance.getService return
	 * null while no service runs.
	 */
	private static SipService instance;
	public static UAControl uaCtrl;
	private static Activity activityReference;
	private static boolean holdWakeLock;
	private static PowerManager.WakeLock wakeLock;

	private MyChatManager chatManager;
	private boolean registered;
	private String regStatus = "Not Registered";
	private boolean videoCallStatus;
	private boolean videoCallInProgress;
	private boolean inComingVideoCall;
	private boolean missedInBackground;
	private int savedAudioMode;
	private boolean savedSpeakerphone;

	/** The binder onBind returns; it hands out the running service. */
	public static class ServiceInstance extends Binder {
		public static SipService getService() {
			return instance;
		}
	}

	public static SipService getService() {
		return instance;
	}

	public static void setActivityReference(Activity activity) {
		activityReference = activity;
	}

	/** Holds a partial wake lock while a registration is under way; the answer releases it. */
	public static void setWakeLockMsg(boolean hold) {
		// Stored before the instance check, so a request made while no service exists is replayed
		// by onCreate.
		holdWakeLock = hold;
		if (instance == null) {
			return;
		}
		if (wakeLock == null) {
			wakeLock = ((PowerManager) instance.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DralaLin:register");
		}
		if (hold && !wakeLock.isHeld()) {
			wakeLock.acquire();
		} else if (!hold && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/** Another party's video call request opens the video call screen. */
	private final BroadcastReceiver videoCallRequest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setVideoCallStatus(true);
			setVideoCallInProgress(true);
			setinComingVideoCall(true);
			Intent call = new Intent(SipService.this, RTCActivity.class);
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			call.putExtra("remotePartySipNumber", intent.getStringExtra("remotePartySipNumber"));
			call.putExtra("callerId", intent.getStringExtra("callerId"));
			startActivity(call);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		MyApplication.isSipServiceActive = true;
		registerReceiver(videoCallRequest, new IntentFilter("com.welmevik.dialer.custom.intent.action.VIDEO_CALL_REQUEST_CONNECT"));
		// Applies a wake lock request made before this instance existed.
		setWakeLockMsg(holdWakeLock);
		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service after it is killed, which runs
		// onCreate and so init again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceInstance();
	}

	@Override
	public void onDestroy() {
		// The wake lock is released here because shutdown only queues SHUTDOWN, and the unregister
		// answer that would release it may never arrive.
		unregisterReceiver(videoCallRequest);
		setWakeLockMsg(false);
		wakeLock = null;
		shutdown();
		instance = null;
		MyApplication.isSipServiceActive = false;
		super.onDestroy();
	}

	public Context getContext() {
		return this;
	}

	/** Builds the user agent for the account in the preferences and registers, when a network is up. */
	public void init() {
		if (!isOnline()) {
			Log.i(TAG, "No network: registration waits for one");
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// 5060 stays when RemotePort is not a number; an empty or "abc" value both give 5060.
		int port = 5060;
		try {
			port = Integer.parseInt(sp.getString("RemotePort", "5060"));
		} catch (NumberFormatException e) {
			Log.i(TAG, "No port given, using 5060");
		}
		uaCtrl = new UAControl(this, sp.getString("SipId", ""), sp.getString("AuthId", ""), sp.getString("Password", ""),
				sp.getString("DispName", ""), sp.getString("ServerIP", ""), port, sp.getInt("defaultcodec", 0));
		// Registration runs on the user agent's worker; its outcome arrives later as a
		// REGISTRATION event, not here.
		uaCtrl.sendMessage(uaCtrl.new Message("REGISTER", 0));
		MyApplication.isSipStackInitialized = true;
	}

	/** Refreshes the registration. */
	public void init2() {
		if (uaCtrl != null) {
			uaCtrl.sendMessage(uaCtrl.new Message("REGISTER", 0));
		}
	}

	/**
	 * Connected: moves the user agent to the new address and registers again. Disconnected: the
	 * account is no longer registered.
	 */
	public void updateSipStackWithNetworkConfig(boolean connected, int type) {
		// With no user agent, init was skipped for lack of network, so a connection builds one
		// now.
		if (uaCtrl == null) {
			if (connected) {
				init();
			}
			return;
		}
		uaCtrl.sendMessage(uaCtrl.new Message(connected ? "RECONNECT" : "NETWORK_LOST", 0));
	}

	/** Unregisters, shuts the user agent down and stops the service. */
	public void stopSipService() {
		shutdown();
		stopSelf();
	}

	private void shutdown() {
		if (chatManager != null) {
			chatManager.destroyChatManager();
			chatManager = null;
		}
		if (uaCtrl != null) {
			uaCtrl.sendMessage(uaCtrl.new Message("SHUTDOWN", 0));
			// SHUTDOWN runs later on the old agent's worker; dropping uaCtrl now keeps new
			// requests off that agent.
			uaCtrl = null;
		}
		MyApplication.isSipStackInitialized = false;
		registered = false;
		regStatus = "Not Registered";
	}

	/**
	 * Dials a number: the dial plan rewrites it; registered, it is a SIP call; otherwise an allowed
	 * access number is called through the phone, with the PIN unless the calling option is Pinless.
	 */
	public void ConditionCheckDialOut(String number, Activity activity) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		number = applyDialPlan(sp, number);
		String accessNumber = sp.getString("AccessNumber", "");
		if (isRegistered()) {
			dial(number, activity);
		} else if ("1".equals(sp.getString("AllowAccessNumber", "")) && accessNumber.length() > 0) {
			// PAUSE is a comma, so the phone waits before each part: access 5551000, PIN 1234 and
			// number 4412 dial 5551000,1234,4412.
			String dial = accessNumber + PhoneNumberUtils.PAUSE;
			// A missing option counts as Both, so the PIN is sent.
			if (!"Pinless".equalsIgnoreCase(sp.getString("CallLicenseTypeLocal", "Both"))) {
				dial += sp.getString("ANIPassCode", "") + PhoneNumberUtils.PAUSE;
			}
			activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(dial + number))));
		} else {
			new AlertDialog.Builder(activity).setTitle(getString(R.string.no_service_title))
					.setMessage(getString(R.string.no_service_message)).setPositiveButton(getString(R.string.ok), null)
					.create().show();
		}
	}

	/**
	 * The first dial plan rule whose start digits begin the number replaces them with its replace
	 * digits; a start or replace of 0 stands for no digits.
	 */
	static String applyDialPlan(SharedPreferences sp, String number) {
		// Digits are stored as ints, so leading zeros cannot be expressed, and a start of 0
		// matches every number. E.g. start 9, replace 0 turns 95551234 into 5551234; start 0,
		// replace 44 turns 5551234 into 445551234.
		for (int ix = 0; ix < sp.getInt("DialPlanSize", 0); ix++) {
			int start = sp.getInt("startBy" + ix, 0);
			int replace = sp.getInt("replaceBy" + ix, 0);
			String startDigits = start == 0 ? "" : String.valueOf(start);
			if (number.startsWith(startDigits)) {
				return (replace == 0 ? "" : String.valueOf(replace)) + number.substring(startDigits.length());
			}
		}
		return number;
	}

	/** Calls the voicemail number, *97 unless VMNumber is set. */
	public void dialVMNumber() {
		dial(PreferenceManager.getDefaultSharedPreferences(this).getString("VMNumber", "*97"), this);
	}

	/**
	 * Precondition: uaCtrl is set. ConnectedCall gets the new call's id before the call is
	 * actually placed.
	 */
	private void dial(String number, Context context) {
		UAControl.Message makeCall = uaCtrl.new Message("MAKECALL", 0);
		makeCall.addAttribute("Number", number);
		Intent intent = new Intent(context, ConnectedCall.class);
		intent.putExtra("callId", uaCtrl.sendMessage(makeCall));
		intent.putExtra("number", number);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Orders the codecs of the next calls' offers by a CodecSelection priority code. */
	public void switchCodecs(int priorityCode) {
		if (uaCtrl != null) {
			uaCtrl.setCodecPriority(priorityCode);
		}
	}

	/** Remembers the audio mode and speaker before a call changes them. */
	public void getAudioSetup() {
		// Must run before setDefaultAudioSetup; otherwise that restores mode 0 and speaker off.
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		savedAudioMode = audio.getMode();
		savedSpeakerphone = audio.isSpeakerphoneOn();
	}

	/** Restores what getAudioSetup remembered. */
	public void setDefaultAudioSetup() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(savedAudioMode);
		audio.setSpeakerphoneOn(savedSpeakerphone);
	}

	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isRegistered() {
		return registered;
	}

	/** Once registered, the chat signs in too. */
	public void setRegistered(boolean registered) {
		this.registered = registered;
		// Only the first registered answer creates the chat manager; shutdown clears it so a later
		// registration makes a new one.
		if (registered && chatManager == null) {
			chatManager = MyChatManager.getInstance(this);
		}
	}

	public String getRegStatus() {
		return regStatus;
	}

	public void setRegStatus(String regStatus) {
		this.regStatus = regStatus;
	}

	public boolean getVideoCallStatus() {
		return videoCallStatus;
	}

	public void setVideoCallStatus(boolean videoCallStatus) {
		this.videoCallStatus = videoCallStatus;
	}

	public void setVideoCallInProgress(boolean videoCallInProgress) {
		this.videoCallInProgress = videoCallInProgress;
	}

	public void setinComingVideoCall(boolean inComingVideoCall) {
		this.inComingVideoCall = inComingVideoCall;
	}

	public void setMissedInBackground(boolean missedInBackground) {
		this.missedInBackground = missedInBackground;
	}
}
