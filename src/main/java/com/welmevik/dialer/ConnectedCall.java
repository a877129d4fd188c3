/*
 * Runs the in-call screen for up to two calls. Each button click becomes a UAControl message
 * naming a call id, such as ANSWER, HOLD, RESUME, ENDCALL or TRANSFER. CALL_STATE broadcasts come
 * back through onCallState, which updates the status text and records connect times. On ENDED it
 * logs the call, then either promotes the waiting call or closes the screen. frontCallId picks the
 * call that the end, swap and transfer buttons act on.
 */
package com.welmevik.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralalin.dialer.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-call screen. myBundle holds the call it was opened for ("number", "callId", "incoming");
 * a second call during it is call waiting, held in the call-waiting bundle, and the swap button
 * puts one call on hold and resumes the other. Every call that ends is written to the history.
 */
public class ConnectedCall extends Activity implements View.OnClickListener {

	public Bundle myBundle;
	private Bundle callwaitingBundle;
	/** The call-waiting call is the one in front. */
	private boolean waitingInFront;
	/**
	 * Maps each call id to the time in milliseconds when its CONNECTED event arrived. A call with
	 * no entry has not connected, which marks a waiting call as still ringing and an incoming call
	 * as missed in logCall.
	 */
	private final Map<Integer, Long> connectedAt = new HashMap<Integer, Long>();
	private TextView callStatus;
	private EditText transferNumber;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connected_call);
		myBundle = getIntent().getExtras();
		callStatus = (TextView) findViewById(R.id.callStatus);
		transferNumber = (EditText) findViewById(R.id.transferNumber);
		for (int id : new int[] { R.id.answerButton, R.id.declineButton, R.id.endCallButton, R.id.swapcallwindowBtn,
				R.id.transferButton }) {
			findViewById(id).setOnClickListener(this);
		}
		boolean incoming = myBundle.getBoolean("incoming");
		showRinging(incoming);
		callStatus.setText(incoming ? "Incoming call" : "Calling…");
		setContactsDetails(myBundle.getString("number"));
		new callNormalState(this).Layout();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the three actions in the filter below can arrive, so anything that is
				// neither CALL_STATE nor a successful transfer is ERROR_TRANSFER.
				if (intent.getAction().endsWith("CALL_STATE")) {
					onCallState(intent.getExtras());
				} else if (intent.getAction().endsWith("SUCCESSFUL_BLIND_TRANSFER")) {
					// After a successful blind transfer this side hangs up the call in front.
					send("ENDCALL", frontCallId());
				} else {
					Toast.makeText(ConnectedCall.this, "Transfer failed", Toast.LENGTH_LONG).show();
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.welmevik.dialer.custom.intent.action.CALL_STATE");
		filter.addAction("com.welmevik.dialer.custom.intent.action.SUCCESSFUL_BLIND_TRANSFER");
		filter.addAction("com.welmevik.dialer.custom.intent.action.ERROR_TRANSFER");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public Bundle getCallwaitingBundle() {
		return callwaitingBundle;
	}

	/** Shows the contact's name for the number, or the number when no contact has it. */
	public void setContactsDetails(String number) {
		((TextView) findViewById(R.id.callerName)).setText(MsgManager.getContactInfoFromNumber(this, number).name);
	}

	private void showRinging(boolean ringing) {
		findViewById(R.id.answerButton).setVisibility(ringing ? View.VISIBLE : View.GONE);
		findViewById(R.id.declineButton).setVisibility(ringing ? View.VISIBLE : View.GONE);
	}

	private int frontCallId() {
		// For example, with myBundle callId 3 and waiting callId 5, this returns 5 while
		// waitingInFront is set, otherwise 3.
		return (waitingInFront ? callwaitingBundle : myBundle).getInt("callId");
	}

	private boolean waitingRings() {
		return callwaitingBundle != null && !connectedAt.containsKey(callwaitingBundle.getInt("callId"));
	}

	private void send(String name, int callId) {
		if (SipService.uaCtrl != null) {
			SipService.uaCtrl.sendMessage(SipService.uaCtrl.new Message(name, callId));
		}
	}

	private void showFront() {
		if (callwaitingBundle == null) {
			new callNormalState(this).Layout();
			setContactsDetails(myBundle.getString("number"));
		} else if (waitingInFront) {
			new callWaitingResumedState(this).Layout();
		} else {
			new callWaitingHeldState(this).Layout();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.answerButton) {
			// Answering while a waiting call rings puts the first call on hold, answers the
			// waiting one and brings it to the front.
			if (waitingRings()) {
				send("HOLD", myBundle.getInt("callId"));
				send("ANSWER", callwaitingBundle.getInt("callId"));
				waitingInFront = true;
				findViewById(R.id.swapcallwindowBtn).setVisibility(View.VISIBLE);
				findViewById(R.id.swapcallwindowBtn).setOnClickListener(this);
				showFront();
			} else {
				send("ANSWER", myBundle.getInt("callId"));
			}
			showRinging(false);
		} else if (id == R.id.declineButton) {
			// Decline rejects the ringing waiting call if there is one, otherwise the call this
			// screen was opened for.
			send("ENDCALL", waitingRings() ? callwaitingBundle.getInt("callId") : myBundle.getInt("callId"));
			showRinging(false);
		} else if (id == R.id.endCallButton) {
			send("ENDCALL", frontCallId());
		} else if (id == R.id.swapcallwindowBtn) {
			// The order matters: hold the call in front, flip, then resume the new front. With
			// call 3 in front and call 5 waiting, this sends HOLD 3 and then RESUME 5.
			send("HOLD", frontCallId());
			waitingInFront = !waitingInFront;
			send("RESUME", frontCallId());
			showFront();
		} else if (id == R.id.transferButton && transferNumber.getText().toString().trim().length() > 0) {
			UAControl.Message transfer = SipService.uaCtrl.new Message("TRANSFER", frontCallId());
			transfer.addAttribute("Number", transferNumber.getText().toString().trim());
			SipService.uaCtrl.sendMessage(transfer);
		}
	}

	private void onCallState(Bundle event) {
		int callId = event.getInt("callId");
		String state = event.getString("State");
		boolean mine = callId == myBundle.getInt("callId");
		// A second incoming call becomes the waiting call only if no waiting call is already held.
		// Its event bundle is kept and marked incoming so logCall can tell answered calls from
		// missed ones.
		if (state.equals("INCOMING") && !mine && callwaitingBundle == null) {
			callwaitingBundle = event;
			callwaitingBundle.putBoolean("incoming", true);
			callStatus.setText("Call waiting: " + event.getString("number"));
			showRinging(true);
		} else if (state.equals("RINGING")) {
			callStatus.setText("Ringing…");
		} else if (state.equals("CONNECTED")) {
			connectedAt.put(callId, System.currentTimeMillis());
			callStatus.setText("Connected");
		} else if (state.equals("HELD") || state.equals("RESUMED")) {
			// Shows Connected only when the resumed call is the one in front; any other hold or
			// resume reads On hold.
			callStatus.setText(frontCallId() == callId && state.equals("RESUMED") ? "Connected" : "On hold");
		} else if (state.equals("ENDED")) {
			boolean waiting = callwaitingBundle != null && callId == callwaitingBundle.getInt("callId");
			// ENDED events for call ids this screen does not track are ignored.
			if (!mine && !waiting) {
				return;
			}
			logCall(waiting ? callwaitingBundle : myBundle);
			if (mine && callwaitingBundle == null) {
				finish();
				return;
			}
			// When the first call ends, the waiting call takes its place, so later events and
			// logging treat it as the main call.
			if (mine) {
				myBundle = callwaitingBundle;
			}
			callwaitingBundle = null;
			waitingInFront = false;
			// The answer buttons come back if the remaining call never connected, since it is
			// still ringing. A connected call was on hold and is resumed.
			showRinging(!connectedAt.containsKey(myBundle.getInt("callId")));
			if (connectedAt.containsKey(myBundle.getInt("callId"))) {
				send("RESUME", myBundle.getInt("callId"));
				callStatus.setText("Connected");
			}
			showFront();
		}
	}

	/** Writes the ended call to the history: 1 incoming, 2 outgoing, 3 missed. */
	private void logCall(Bundle call) {
		// Removing the entry reads the connect time and also drops the ended call from the map;
		// null means the call never connected.
		Long connected = connectedAt.remove(call.getInt("callId"));
		// An outgoing call is 2 whatever happened; an incoming call is 1 when it connected and 3
		// when it did not.
		int type = !call.getBoolean("incoming") ? 2 : connected != null ? 1 : 3;
		// Counts whole seconds from connect to now, so 65400 ms gives 65; a call that never
		// connected gets zero.
		long duration = connected == null ? 0 : (System.currentTimeMillis() - connected) / 1000;
		String number = call.getString("number");
		MsgManager.ContactInfo contact = MsgManager.getContactInfoFromNumber(this, number);
		DBAdapter db = new DBAdapter(this);
		db.open();
		// The username comes from the "useremail" preference, or "NULL" when it is unset, and
		// getAllCalls must later be queried with the same value.
		db.insertCall(System.currentTimeMillis(), contact.name, number, type, 1, "", duration, String.valueOf(contact.id),
				PreferenceManager.getDefaultSharedPreferences(this).getString("useremail", "NULL"));
		db.close();
	}
}
