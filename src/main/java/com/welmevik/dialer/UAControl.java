/*
 * Runs a SIP user agent over UDP on JAIN-SIP. App requests arrive as Messages through sendMessage
 * and are handled one at a time on a single worker thread. The stack calls the SipListener methods
 * on its own threads with requests and responses from the network. Both sides share the calls
 * list, guarded by this object's lock, and report outcomes by building event Messages that post
 * hands to the main thread, where the Command registered under the event's name runs. REGISTER or
 * RECONNECT starts the stack; SHUTDOWN unregisters, stops it and ends the worker.
 */
package com.welmevik.dialer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The app's SIP user agent, on JAIN-SIP over UDP. The app hands it requests as Messages through
 * sendMessage; its network work runs on a worker thread. What the network answers comes back as
 * Messages too, dispatched by name on the main thread to the Command objects: REGISTRATION to
 * RegisterCall, TRANSFERRED to Transferred, TRANSFER_ERROR to TransferError and CALL_STATE to
 * CallProgress.
 */
public class UAControl implements SipListener {

	private static final String TAG = "UAControl";

	/** A request to the user agent, or an event from it; id is the call it is about. */
	public class Message {
		final String name;
		final int id;
		/**
		 * Setting a key again overwrites the old value, and getAttribute gives null for a key
		 * never set.
		 */
		private final Map<String, String> attributes = new HashMap<String, String>();

		public Message(String name, int id) {
			this.name = name;
			this.id = id;
		}

		public void addAttribute(String key, String value) {
			attributes.put(key, value);
		}

		public String getAttribute(String key) {
			return attributes.get(key);
		}
	}

	/** What a Command gets: the event message. */
	public static class CallInfo {
		public final Message msg;

		CallInfo(Message msg) {
			this.msg = msg;
		}
	}

	/** One call leg: an INVITE we sent or received and its dialog. */
	private static class Call {
		/**
		 * id is this class's own number for the call, while callId below is the SIP Call-ID used
		 * to match network traffic to it.
		 */
		final int id;
		final String number;
		final boolean incoming;
		String callId;
		/**
		 * Remembered so that a REFER answered with 491 can be sent again with the same target.
		 */
		String transferTo;
		boolean held;
		Consts.CallState state;
		/**
		 * Only one of invite and incomingInvite is set, depending on the direction given to the
		 * constructor.
		 */
		ClientTransaction invite;
		ServerTransaction incomingInvite;
		Dialog dialog;

		Call(int id, String number, boolean incoming) {
			this.id = id;
			this.number = number;
			this.incoming = incoming;
			state = incoming ? Consts.CallState.UA_STATE_INCOMING_CALL : Consts.CallState.UA_STATE_OUTGOING_CALL;
		}
	}

	private final Context context;
	private final String sipId, authId, password, displayName, server;
	private final int port;
	/**
	 * Posts every event to the main looper, so Commands always run on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread runs requests in the order they were sent. After SHUTDOWN shuts it down it
	 * takes no more tasks, so a new UAControl is needed.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	/**
	 * Touched by the worker, by the stack's listener threads and by getCallstate, so every access
	 * goes through this object's lock.
	 */
	private final List<Call> calls = new ArrayList<Call>();
	/**
	 * Starts at 1, leaving id 0 for messages that concern no call, such as REGISTER.
	 */
	private int nextCallId = 1;
	/**
	 * Read by sdp each time an offer or answer is built, so a change affects only later INVITEs
	 * and answers.
	 */
	private int codecPriority;

	private final HeaderFactoryImpl headerFactory = new HeaderFactoryImpl();
	private final AddressFactoryImpl addressFactory = new AddressFactoryImpl();
	private final MessageFactoryImpl messageFactory = new MessageFactoryImpl();
	private SipStackImpl sipStack;
	private SipProvider sipProvider;
	private AuthenticationHelper authHelper;
	private String localIp;
	private int localPort;
	private List<Thread> eventScanners;
	/**
	 * Every REGISTER of one stack shares this Call-ID while registerCSeq rises, which lets the
	 * registrar treat each one as a refresh of the same binding.
	 */
	private String registerCallId;
	private long registerCSeq = 1;
	/**
	 * Created only when an incoming call arrives with no other call present.
	 */
	private Ringer ringer;

	public UAControl(Context context, String sipId, String authId, String password, String displayName,
			String server, int port, int codecPriority) {
		this.context = context;
		this.sipId = sipId;
		// An empty auth id falls back to the SIP id for authentication.
		this.authId = authId.length() > 0 ? authId : sipId;
		this.password = password;
		this.displayName = displayName;
		this.server = server;
		this.port = port;
		this.codecPriority = codecPriority;
		// The keys are the event names that post looks up; an event with no entry still releases
		// the wake lock if it is a registration.
		commands.put("REGISTRATION", new RegisterCall());
		commands.put("TRANSFERRED", new Transferred());
		commands.put("TRANSFER_ERROR", new TransferError());
		commands.put("CALL_STATE", new CallProgress());
	}

	/** Sends a broadcast of the app through the running SipService. */
	public static void broadcastMsg(String action, Bundle data) {
		// With no running service, the broadcast is dropped without notice.
		SipService service = SipService.getService();
		if (service == null) {
			return;
		}
		Intent intent = new Intent(action);
		// Limits delivery to receivers in the app's own package.
		intent.setPackage(service.getPackageName());
		if (data != null) {
			intent.putExtras(data);
		}
		service.sendBroadcast(intent);
	}

	/** The state of the call in front: the one in a call, else the newest one, else idle. */
	public synchronized Consts.CallState getCallstate() {
		// Example: a held call in progress plus a newer ringing call gives the ringing call's
		// state, because the held one is skipped and the last entry wins.
		for (Call call : calls) {
			if (call.state == Consts.CallState.UA_STATE_INCALL && !call.held) {
				return call.state;
			}
		}
		return calls.isEmpty() ? Consts.CallState.UA_STATE_IDLE : calls.get(calls.size() - 1).state;
	}

	void setCodecPriority(int code) {
		codecPriority = code;
	}

	/**
	 * Takes a request of the app: REGISTER, NETWORK_LOST, RECONNECT, SHUTDOWN (unregisters first),
	 * MAKECALL (Number), ANSWER, ENDCALL, HOLD, RESUME, TRANSFER (Number), or AUDIODEVSTAT (Name
	 * Speaker or Handset). MAKECALL returns the new call's id; the others return their message's id.
	 */
	public int sendMessage(final Message msg) {
		// The id for MAKECALL is taken here, on the caller's thread, so the caller can use it
		// before the worker has even started the call.
		final int id = msg.name.equals("MAKECALL") ? newCallId() : msg.id;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handleRequest(msg, id);
				} catch (Exception e) {
					Log.e(TAG, msg.name + " failed", e);
					if (msg.name.equals("REGISTER") || msg.name.equals("RECONNECT")) {
						registrationEvent("failed");
					} else if (msg.name.equals("MAKECALL")) {
						callEvent(id, "ENDED", msg.getAttribute("Number"), "failed");
					}
				}
			}
		});
		return id;
	}

	/**
	 * Synchronized because the worker and the listener thread handling an incoming INVITE both
	 * take ids.
	 */
	private synchronized int newCallId() {
		return nextCallId++;
	}

	private void handleRequest(Message msg, int id) throws Exception {
		String name = msg.name;
		if (name.equals("REGISTER")) {
			// The stack is started by the first REGISTER only; later ones refresh the registration
			// on the running stack.
			if (sipStack == null) {
				startStack();
			}
			// Asks for a binding of 3600 seconds.
			sendRegister(3600);
		} else if (name.equals("RECONNECT")) {
			// The stack is rebuilt so startStack probes the local address again on the new
			// network.
			stopStack();
			startStack();
			sendRegister(3600);
		} else if (name.equals("NETWORK_LOST")) {
			registrationEvent("unregistered");
		} else if (name.equals("SHUTDOWN")) {
			if (sipStack != null) {
				// An expiry of 0 removes the binding, and the pause gives the REGISTER time to go
				// out before the stack stops.
				sendRegister(0);
				Thread.sleep(300);
			}
			stopStack();
			worker.shutdown();
		} else if (name.equals("AUDIODEVSTAT")) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Only the Name Speaker, in any case, turns the speaker on; any other value, or none,
			// turns it off.
			audio.setSpeakerphoneOn("Speaker".equalsIgnoreCase(msg.getAttribute("Name")));
		} else if (name.equals("MAKECALL")) {
			makeCall(id, msg.getAttribute("Number"));
		} else {
			Call call = find(id);
			// Requests for an unknown or already ended call id do nothing.
			if (call == null) {
				return;
			}
			if (name.equals("ANSWER")) {
				answer(call);
			} else if (name.equals("ENDCALL")) {
				endCall(call);
			} else if (name.equals("HOLD") || name.equals("RESUME")) {
				call.held = name.equals("HOLD");
				reInvite(call, name.equals("HOLD"));
			} else if (name.equals("TRANSFER")) {
				call.transferTo = msg.getAttribute("Number");
				// The REFER is sent inside the call's dialog, with Refer-To set to
				// number@server:port.
				Request refer = call.dialog.createRequest(Request.REFER);
				refer.addHeader(headerFactory.createReferToHeader(addressFactory.createAddress(uri(msg.getAttribute("Number")))));
				call.dialog.sendRequest(sipProvider.getNewClientTransaction(refer));
			}
		}
	}

	// ---------------------------------------------------------------- the stack

	private void startStack() throws Exception {
		// Connecting a UDP socket sends nothing; it only picks the local interface that routes to
		// the server, whose address becomes the Contact and Via host.
		DatagramSocket probe = new DatagramSocket();
		probe.connect(new InetSocketAddress(server, port));
		localIp = probe.getLocalAddress().getHostAddress();
		probe.close();
		// Port 0 lets the system pick a free port, which the stack then binds after this socket is
		// closed.
		DatagramSocket free = new DatagramSocket(0);
		localPort = free.getLocalPort();
		free.close();

		// Scanner threads that already exist are recorded first, so the difference taken after
		// start leaves only this stack's threads.
		List<Thread> scanners = eventScanners();
		Properties props = new Properties();
		// A name that differs on each start keeps a new stack apart from any earlier one in the
		// same process.
		props.setProperty("javax.sip.STACK_NAME", "dralalin-" + System.nanoTime());
		props.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		sipStack = new SipStackImpl(props);
		ListeningPoint point = sipStack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
		sipProvider = sipStack.createSipProvider(point);
		sipProvider.addSipListener(this);
		// The helper answers every challenge, whatever its realm, with the auth id and password.
		authHelper = ((SipStackExt) sipStack).getAuthenticationHelper(new AccountManager() {
			@Override
			public UserCredentials getCredentials(ClientTransaction challenged, String realm) {
				return new UserCredentials() {
					public String getUserName() {
						return authId;
					}

					public String getPassword() {
						return password;
					}

					public String getSipDomain() {
						return server;
					}
				};
			}
		}, headerFactory);
		sipStack.start();
		eventScanners = eventScanners();
		eventScanners.removeAll(scanners);
		// Each start of the stack begins a new registration Call-ID.
		registerCallId = sipProvider.getNewCallId().getCallId();
	}

	private static List<Thread> eventScanners() {
		List<Thread> scanners = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().contains("EventScannerThread")) {
				scanners.add(thread);
			}
		}
		return scanners;
	}

	/** Stops the stack; its event scanner stays blocked after stop(), so it is interrupted. */
	private void stopStack() {
		if (sipStack == null) {
			return;
		}
		sipStack.stop();
		sipStack = null;
		// These are the threads found for the most recent start only.
		for (Thread thread : eventScanners) {
			thread.interrupt();
		}
	}

	/**
	 * Builds user@server:port; sendRegister passes a null user to get the registrar URI.
	 */
	private SipURI uri(String user) throws Exception {
		SipURI uri = addressFactory.createSipURI(user, server);
		uri.setPort(port);
		return uri;
	}

	private ContactHeader contact() throws Exception {
		SipURI uri = addressFactory.createSipURI(sipId, localIp);
		uri.setPort(localPort);
		return headerFactory.createContactHeader(addressFactory.createAddress(uri));
	}

	/**
	 * Each request gets a fresh From tag from the nano clock, a To without a tag, and a single UDP
	 * Via pointing at the local listening point.
	 */
	private Request newRequest(String method, SipURI requestUri, SipURI toUri, String callId, long cseq) throws Exception {
		Address from = addressFactory.createAddress(uri(sipId));
		if (displayName != null && displayName.length() > 0) {
			from.setDisplayName(displayName);
		}
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headerFactory.createViaHeader(localIp, localPort, ListeningPoint.UDP, null));
		CallIdHeader callIdHeader = headerFactory.createCallIdHeader(callId);
		Request request = messageFactory.createRequest(requestUri, method, callIdHeader,
				headerFactory.createCSeqHeader(cseq, method),
				headerFactory.createFromHeader(from, Long.toHexString(System.nanoTime())),
				headerFactory.createToHeader(addressFactory.createAddress(toUri), null), via,
				headerFactory.createMaxForwardsHeader(70));
		request.addHeader(contact());
		return request;
	}

	private void sendRegister(int expires) throws Exception {
		if (sipStack == null) {
			return;
		}
		SipURI registrar = addressFactory.createSipURI(null, server);
		registrar.setPort(port);
		// The post-increment gives each REGISTER a higher CSeq: the first one sends 1, the refresh
		// after it sends 2.
		Request register = newRequest(Request.REGISTER, registrar, uri(sipId), registerCallId, registerCSeq++);
		register.addHeader(headerFactory.createExpiresHeader(expires));
		sipProvider.getNewClientTransaction(register).sendRequest();
	}

	// ---------------------------------------------------------------- events to the app

	private void post(final Message event) {
		// The command map is filled in the constructor and only read here, on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Command command = commands.get(event.name);
				if (command != null) {
					command.execute(new CallInfo(event));
				}
				// Runs after the command, for every registration outcome, so a registration
				// attempt never keeps the wake lock past its answer.
				if (event.name.equals("REGISTRATION")) {
					SipService.setWakeLockMsg(false);
				}
			}
		});
	}

	private void registrationEvent(String state) {
		Message event = new Message("REGISTRATION", 0);
		event.addAttribute("State", state);
		post(event);
	}

	/** States: RINGING, INCOMING, CONNECTED, HELD, RESUMED and ENDED (with a Reason). */
	private void callEvent(int id, String state, String number, String reason) {
		Message event = new Message("CALL_STATE", id);
		event.addAttribute("State", state);
		event.addAttribute("Number", number);
		event.addAttribute("Reason", reason);
		// Counts the calls at the moment the event is built; when called from remove, the ended
		// call is already gone.
		event.addAttribute("Calls", String.valueOf(calls.size()));
		post(event);
	}

	// ---------------------------------------------------------------- calls

	private synchronized Call find(int id) {
		for (Call call : calls) {
			if (call.id == id) {
				return call;
			}
		}
		return null;
	}

	private synchronized Call find(String callId) {
		for (Call call : calls) {
			if (callId.equals(call.callId)) {
				return call;
			}
		}
		return null;
	}

	private synchronized void remove(Call call, String reason) {
		calls.remove(call);
		// Only an ending incoming call stops the ringer.
		if (ringer != null && call.incoming) {
			ringer.stopRing();
		}
		callEvent(call.id, "ENDED", call.number, reason);
	}

	/** The SDP offer; its codec order follows the priority code (G729 is payload 18, PCMU 0). */
	private String sdp(boolean hold) {
		String codecs;
		switch (codecPriority) {
		// Example: code 1 gives m=audio <port> RTP/AVP 18 0 with rtpmap lines for both G729 and
		// PCMU; any code other than 1 to 3 gives PCMU alone.
		case 1:
			codecs = "18 0";
			break;
		case 2:
			codecs = "0 18";
			break;
		case 3:
			codecs = "18";
			break;
		default:
			codecs = "0";
			break;
		}
		// The session id is the current time in seconds, and the audio port offered is two above
		// the SIP port.
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.currentTimeMillis() / 1000 + " 1 IN IP4 " + localIp
				+ "\r\ns=-\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio " + (localPort + 2) + " RTP/AVP " + codecs + "\r\n");
		// The checks run on the codec list string: "0" appears in "18 0", "0 18" and "0" but not
		// in "18".
		if (codecs.contains("18")) {
			sdp.append("a=rtpmap:18 G729/8000\r\n");
		}
		if (codecs.contains("0")) {
			sdp.append("a=rtpmap:0 PCMU/8000\r\n");
		}
		// A held call offers sendonly; otherwise the offer is sendrecv.
		return sdp.append(hold ? "a=sendonly\r\n" : "a=sendrecv\r\n").toString();
	}

	private void makeCall(int id, String number) throws Exception {
		Call call = new Call(id, number, false);
		call.callId = sipProvider.getNewCallId().getCallId();
		// Both the request URI and the To header are number@server:port, and the first INVITE of a
		// call always has CSeq 1.
		Request invite = newRequest(Request.INVITE, uri(number), uri(number), call.callId, 1);
		invite.setContent(sdp(false), headerFactory.createContentTypeHeader("application", "sdp"));
		// The call is added before the INVITE leaves, so a response arriving at once finds it by
		// Call-ID.
		call.invite = sipProvider.getNewClientTransaction(invite);
		call.dialog = call.invite.getDialog();
		synchronized (this) {
			calls.add(call);
		}
		call.invite.sendRequest();
	}

	private void answer(Call call) throws Exception {
		// Answers only an incoming call that is still ringing; a repeated ANSWER does nothing.
		if (call.incomingInvite == null || call.state != Consts.CallState.UA_STATE_INCOMING_CALL) {
			return;
		}
		Response ok = response(Response.OK, call.incomingInvite.getRequest());
		ok.setContent(sdp(false), headerFactory.createContentTypeHeader("application", "sdp"));
		call.incomingInvite.sendResponse(ok);
		call.state = Consts.CallState.UA_STATE_INCALL;
		if (ringer != null) {
			ringer.stopRing();
		}
		callEvent(call.id, "CONNECTED", call.number, null);
	}

	private void endCall(Call call) throws Exception {
		// In a call it hangs up with BYE; still ringing in, it refuses with 486; still ringing
		// out, it sends a CANCEL.
		if (call.state == Consts.CallState.UA_STATE_INCALL) {
			Request bye = call.dialog.createRequest(Request.BYE);
			call.dialog.sendRequest(sipProvider.getNewClientTransaction(bye));
			remove(call, "hangup");
		} else if (call.incoming) {
			call.incomingInvite.sendResponse(response(Response.BUSY_HERE, call.incomingInvite.getRequest()));
			remove(call, "declined");
		} else {
			// The CANCEL is built from the INVITE's own client transaction, which after a
			// challenge is the authenticated retry.
			sipProvider.getNewClientTransaction(call.invite.createCancel()).sendRequest();
			remove(call, "cancelled");
		}
	}

	private void reInvite(Call call, boolean hold) throws Exception {
		// Only a call in progress with a dialog can be held or resumed.
		if (call.dialog == null || call.state != Consts.CallState.UA_STATE_INCALL) {
			return;
		}
		Request invite = call.dialog.createRequest(Request.INVITE);
		invite.setContent(sdp(hold), headerFactory.createContentTypeHeader("application", "sdp"));
		call.dialog.sendRequest(sipProvider.getNewClientTransaction(invite));
		callEvent(call.id, hold ? "HELD" : "RESUMED", call.number, null);
	}

	private Response response(int status, Request request) throws Exception {
		Response response = messageFactory.createResponse(status, request);
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (to.getTag() == null) {
			// The tag comes from the Call-ID header's hash, so every response to one call carries
			// the same To tag.
			to.setTag(Integer.toHexString(request.getHeader(CallIdHeader.NAME).hashCode()));
		}
		// Only responses below 300 carry a Contact header.
		if (status < 300) {
			response.addHeader(contact());
		}
		return response;
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			// An ACK needs no response, so it is dropped here.
			if (method.equals(Request.ACK)) {
				return;
			}
			ServerTransaction st = event.getServerTransaction();
			// The stack gives no server transaction for a new request outside a transaction, so
			// one is made here before responding.
			if (st == null) {
				st = sipProvider.getNewServerTransaction(request);
			}
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			Call call = find(callId);
			// An INVITE with an unknown Call-ID is a new incoming call. If another call already
			// exists, the new one is marked waiting and does not start the ringer.
			if (method.equals(Request.INVITE) && call == null) {
				String number = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
				call = new Call(newCallId(), number, true);
				call.callId = callId;
				call.incomingInvite = st;
				call.dialog = st.getDialog();
				boolean waiting;
				synchronized (this) {
					waiting = !calls.isEmpty();
					calls.add(call);
				}
				// 180 Ringing goes out at once; the 200 is sent later by answer.
				st.sendResponse(response(Response.RINGING, request));
				if (!waiting) {
					ringer = new Ringer(context);
					ringer.ring();
				}
				callEvent(call.id, "INCOMING", number, waiting ? "waiting" : null);
			} else if (method.equals(Request.INVITE)) {
				Response ok = response(Response.OK, request);
				ok.setContent(sdp(call.held), headerFactory.createContentTypeHeader("application", "sdp"));
				st.sendResponse(ok);
			} else if (method.equals(Request.CANCEL)) {
				st.sendResponse(messageFactory.createResponse(Response.OK, request));
				if (call != null && call.state == Consts.CallState.UA_STATE_INCOMING_CALL) {
					// While the call is still ringing, the original INVITE is closed with 487 and
					// the call is reported as missed.
					call.incomingInvite.sendResponse(response(Response.REQUEST_TERMINATED, call.incomingInvite.getRequest()));
					remove(call, "missed");
				}
			} else if (method.equals(Request.BYE)) {
				st.sendResponse(messageFactory.createResponse(Response.OK, request));
				if (call != null) {
					remove(call, "remote");
				}
			} else if (method.equals(Request.NOTIFY)) {
				st.sendResponse(messageFactory.createResponse(Response.OK, request));
				// Example: a NOTIFY body of SIP/2.0 200 OK splits into status[1] = 200, which
				// gives TRANSFERRED. A body with 180 is ignored, and any other final code gives
				// TRANSFER_ERROR.
				String fragment = request.getRawContent() == null ? "" : new String(request.getRawContent());
				String[] status = fragment.trim().split(" ");
				if (status.length > 1 && !status[1].startsWith("1")) {
					Message notify = new Message(status[1].startsWith("2") ? "TRANSFERRED" : "TRANSFER_ERROR",
							call == null ? 0 : call.id);
					post(notify);
				}
			} else {
				// Any other method is simply accepted with 200.
				st.sendResponse(messageFactory.createResponse(Response.OK, request));
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to handle " + method, e);
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		int status = response.getStatusCode();
		try {
			if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) {
				// The helper resends the request with credentials in a new transaction; for an
				// INVITE the call is pointed at it, so a later CANCEL or dialog request uses the
				// authenticated one.
				ClientTransaction retry = authHelper.handleChallenge(response, event.getClientTransaction(), sipProvider, 5, true);
				if (cseq.getMethod().equals(Request.INVITE)) {
					Call call = find(((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId());
					if (call != null) {
						call.invite = retry;
						call.dialog = retry.getDialog();
					}
				}
				retry.sendRequest();
				return;
			}
			if (cseq.getMethod().equals(Request.REGISTER)) {
				if (status >= 200) {
					// Example: 200 with Expires 3600 reports registered; 200 with Expires 0, or
					// with no Expires header, reports unregistered; 300 and above reports failed;
					// provisional answers report nothing.
					int expires = response.getExpires() == null ? 0 : response.getExpires().getExpires();
					registrationEvent(status < 300 ? (expires > 0 ? "registered" : "unregistered") : "failed");
				}
				return;
			}
			Call call = find(((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId());
			if (cseq.getMethod().equals(Request.REFER) && call != null && status == Response.REQUEST_PENDING) {
				// The dialog is still busy with its INVITE: the REFER is asked again a moment later.
				final Message again = new Message("TRANSFER", call.id);
				again.addAttribute("Number", call.transferTo);
				// The pause runs on the worker, so requests queued behind it wait too, and
				// sendMessage then queues the TRANSFER again.
				worker.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(200);
							sendMessage(again);
						} catch (InterruptedException e) {
							Log.i(TAG, "Transfer dropped");
						}
					}
				});
			} else if (cseq.getMethod().equals(Request.REFER) && call != null && status >= 300) {
				// Any other final REFER failure is passed to the app as a transfer error.
				post(new Message("TRANSFER_ERROR", call.id));
			}
			if (!cseq.getMethod().equals(Request.INVITE)) {
				return;
			}
			// The stack leaves the ACK for a 2xx to INVITE to the application, so it is sent here
			// for every INVITE dialog, re-INVITEs and incoming calls included.
			if (status < 300 && status >= 200 && event.getDialog() != null) {
				event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
			}
			// Only outgoing calls change state on INVITE responses.
			if (call == null || call.incoming) {
				return;
			}
			if (status == Response.RINGING) {
				callEvent(call.id, "RINGING", call.number, null);
			} else if (status >= 200 && status < 300 && call.state == Consts.CallState.UA_STATE_OUTGOING_CALL) {
				call.dialog = event.getDialog();
				call.state = Consts.CallState.UA_STATE_INCALL;
				callEvent(call.id, "CONNECTED", call.number, null);
			} else if (status >= 300 && call.state == Consts.CallState.UA_STATE_OUTGOING_CALL) {
				// A final failure while still dialling ends the call, named busy for 486 and
				// failed for any other code.
				remove(call, status == Response.BUSY_HERE ? "busy" : "failed");
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to handle response " + status, e);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		ClientTransaction ct = event.getClientTransaction();
		// Only a timed-out REGISTER is reported, as a failed registration.
		if (ct != null && ct.getRequest().getMethod().equals(Request.REGISTER)) {
			registrationEvent("failed");
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
