/*
 * Keeps one app-wide XMPP chat session over the Smack library: it reads server, account and a
 * video flag from default shared preferences, connects on a background thread, and turns each
 * incoming chat body into a database row, an app broadcast or a download. Bodies are sorted by
 * fixed text prefixes, and every database change ends in a REFRESH_CHAT broadcast. Outgoing
 * messages are stored first as TRYING, then moved on by changeMsgStatus as sending, failing or
 * delivery receipts happen. lastPacketID and lastOutPacketID are shared between the packet
 * listener and storeMessageInDB, so a later disconnect can rewrite a stored call notice. isClosing
 * stops retries and sign-in.
 */
package com.welmevik.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.welmevik.chat.databases.ConversationDataSource;
import com.welmevik.chat.databases.MessageDataSource;
import com.welmevik.dialer.SipService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class MyChatManager {

	/**
	 * Actions sent by the connection listener; unlike the video intents, these get no setPackage
	 * call.
	 */
	public static String CONNECTING = "com.welmevik.dialer.connectingchat";
	public static String RECONNECTING = "com.welmevik.dialer.reconnectingchat";
	public static String RECONNECTION_SUCCESSFULL = "com.welmevik.dialer.reconnectingchatsuccussfull";
	public static String RECONNECTION_FAILED = "com.welmevik.dialer.reconnectingchatfailed";
	public static String CONNECTION_CLOSED = "com.welmevik.dialer.connectionclosed";
	public static String CONNECTION_CLOSED_ON_ERROR = "com.welmevik.dialer.connectionclosedonerror";
	/**
	 * Image prefixes: an outgoing image is stored as the local prefix plus the file path, and an
	 * incoming body with the HTTP prefix is handed to FileDownloadHandler.
	 */
	public static String LOCAL_MSG_IMAGE_HEADER = "L|()(?/|!=+-/||}{><||";
	public static String HTTP_MSG_IMAGE_HEADER = "H|()(?/|!=+-/||}{><||";
	/**
	 * Video signalling prefixes, matched with startsWith in processPacket; the MESSAGE prefix is
	 * cut off to leave the JSON payload.
	 */
	public static String WEBRTC_HEADER_INCOMING = "W_INCOMING|()(?/|!=+-/||}{><||";
	public static String WEBRTC_HEADER_DISCONNECT = "W_DISCONNECT|()(?/|!=+-/||}{><||";
	public static String WEBRTC_HEADER_MESSAGE = "W_MESSAGE|()(?/|!=+-/||}{><||";
	public static String WEBRTC_HEADER_READY_1 = "W_READY_1|()(?/|!=+-/||}{><||";
	public static String WEBRTC_HEADER_READY_2 = "W_READY_2|()(?/|!=+-/||}{><||";

	/**
	 * Cleared by destroyChatManager, so the next getInstance builds a new manager that rereads the
	 * preferences and starts a new connection thread.
	 */
	private static MyChatManager chatManager;
	private String TAG = "ChatManager";

	private ConnectionListener mConnectionListener;
	private XMPPConnection connection;

	/**
	 * Set only by destroyChatManager; read by the retry loop, by connectXMPP before sign-in and by
	 * connectionClosed to skip reconnecting.
	 */
	public boolean isClosing = false;
	/**
	 * Only read here: while true, an incoming disconnect sends no broadcast, though the stored
	 * call notice is still rewritten.
	 */
	public boolean isVideoStopping = false;

	/**
	 * When true, storeMessageInDB stores signalling bodies raw instead of turning them into call
	 * text or dropping them.
	 */
	boolean debugWebRTC = false;
	/**
	 * True only if the AllowDralaLinVideo preference equals "1", ignoring case; otherwise every
	 * signalling message is dropped before any broadcast or store.
	 */
	boolean allowDralaLinVideo = false;

	/**
	 * The context is used only by the first call; later calls return the existing manager and
	 * ignore their argument.
	 */
	public static MyChatManager getInstance(Context context) {
		if (chatManager == null) {
			chatManager = new MyChatManager(context);
		}
		return chatManager;
	}

	/**
	 * The connection listener is removed before disconnecting, so the close does not go through
	 * connectionClosed and its broadcast.
	 */
	public void destroyChatManager() {
		// Set even without a connection yet, so a connection still being made does not sign in.
		isClosing = true;
		if (connection != null) {
			removeConnectionListener();
			connection.disconnect();
			setPacketListener(null);

			Log.e(TAG, "Chatmanager destroyed on request");
		}
		chatManager = null;
	}
	private Context mContext;


	public void  setContext(Context context){
		mContext = context;
	}

	public Context getContext(){
		return mContext;
	}

	/**
	 * USERNAME is AuthId + "@" + ServerIP, so AuthId 1001 on host h gives 1001@h; it is only
	 * logged, while login uses USERNAME_SHORT. The port is fixed at 5222.
	 */
	public MyChatManager(Context context) {


		mContext = context;
		lastPacketID = null;
		lastOutPacketID = null;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String allowVCALL = sp.getString("AllowDralaLinVideo", "NULL");
		if (allowVCALL.equalsIgnoreCase("1")) {
			allowDralaLinVideo = true;
		}
		HOST = sp.getString("ServerIP", "");
		PORT = 5222;
		USERNAME = sp.getString("AuthId", "") + "@" + HOST;
		USERNAME_SHORT = sp.getString("AuthId", "");
		PASSWORD = sp.getString("Password", "");

		Log.e(TAG, " User = " + USERNAME
				+ " Host= " + HOST);
		setContext(context);

		// Connecting is network I/O, so it runs off the caller's thread; each retry calls
		// connectXMPP again, which builds a new connection object.
		Thread t = new Thread() {

			@Override
			public void run() {

				try {
					connectXMPP();
					// A first connection that fails (server unreachable) is tried again until it is
					// made or the manager closes; once made, the library reconnects by itself.
					while (!isClosing && !connection.isConnected()) {
						Thread.sleep(5000);
						connectXMPP();
					}
				} catch (Exception ex) {

					Log.e(TAG, "Unable to init connectXMPP()");
				}

			}
		};

		t.start();

	}

	/**
	 * lastPacketID holds the packet ID of the last incoming call notice; lastOutPacketID, set in
	 * storeMessageInDB, holds that of our own call notice. Both are cleared when the call moves on
	 * (READY or MESSAGE) or after a disconnect rewrites the notice.
	 */
	public String lastPacketID ;
	public String lastOutPacketID ;

	String HOST;
	int PORT;
	String USERNAME;
	String USERNAME_SHORT;
	String PASSWORD;

	/**
	 * Connect errors are only logged, never thrown, so callers such as the retry loop check
	 * isConnected afterwards.
	 */
	public void connectXMPP() {

		// Without these providers, receipts would not be recognised and the delay stamp read in
		// processPacket would not parse into DelayInformation.
		ProviderManager.getInstance().addExtensionProvider("received",
				"urn:xmpp:receipts", new DeliveryReceipt.Provider());
		ProviderManager.getInstance().addExtensionProvider("request",
				new DeliveryReceiptRequest().getNamespace(),
				new DeliveryReceiptRequest.Provider());
		ProviderManager.getInstance().addExtensionProvider("x",
				"jabber:x:delay", new DelayInformationProvider());

		ConnectionConfiguration connConfig = new ConnectionConfiguration(HOST,
				PORT);

		connConfig.setSASLAuthenticationEnabled(true);

		connConfig.setCompressionEnabled(true);
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// API 14+ uses the system CA store; older versions fall back to a BKS file
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			connConfig.setTruststoreType("AndroidCAStore");
			connConfig.setTruststorePassword(null);
			connConfig.setTruststorePath(null);
		} else {
			connConfig.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator
						+ "etc" + File.separator + "security"
						+ File.separator + "cacerts.bks";
			connConfig.setTruststorePath(path);
		}

		// Each call replaces the field, so sends, presence and reconnect use the newest
		// connection.
		connection = new XMPPConnection(connConfig);

		try {
			connection.connect();
			DeliveryReceiptManager.getInstanceFor(connection)
					.enableAutoReceipts();
			// The sender's part before "@" picks the per-contact message table: a receipt from
			// 1001@h/phone marks message messageID in table 1001 as DELIVERED.
			DeliveryReceiptManager
					.getInstanceFor(connection)
					.addReceiptReceivedListener(
							new ReceiptReceivedListener() {
								@Override
								public void onReceiptReceived(String sender,
															  String you, String messageID) {
									Log.e("app", you + ", " + sender + ","
											+ messageID);
									String[] splitSendBy = sender.split("@");
									String sendBy = splitSendBy[0];
									changeMsgStatus(sendBy, messageID,
											Status.DELIVERED.intValue);


									refreshChat();

								}
							});
			Log.i(TAG, "[" + TAG + "] Connected to "
					+ connection.getHost());
		} catch (XMPPException ex) {
			Log.e(TAG, "[" + TAG + "] Failed to connect to "
					+ connection.getHost());
			Log.e(TAG, ex.toString());
		}catch (Exception ex) {
			Log.e(TAG, "[" + TAG + "] Failed to connect to "
					+ connection.getHost());
			Log.e(TAG, ex.toString());
		}
		try {
			// If destroyChatManager ran while connect was blocking, the new connection is dropped
			// here before sign-in.
			if (isClosing) {
				connection.disconnect();
				return;
			}
			if (connection.isConnected()) {
				// Heard before signing in: messages kept while offline arrive right after the sign-in.
				setPacketListener(connection);
				connection.login(USERNAME_SHORT, PASSWORD);

				Log.i(TAG, "[" + TAG + "] Logged in as "
						+ connection.getUser());

			}
			// Added even when the connection failed, so a later close on that connection still
			// calls back.
			setConnectionListener(connection);
		} catch (XMPPException ex) {
			Log.e(TAG, "[" + TAG + "] Failed to log in as "
					+ USERNAME);
			Log.e(TAG, ex.toString());
			setPacketListener(null);
			setConnectionListener(null);
		}catch (Exception ex) {
			Log.e(TAG, "[" + TAG + "] Failed to log in as "
					+ USERNAME);
			Log.e(TAG, ex.toString());
		}

	}

	/**
	 * Needs connectXMPP to have run, since connection is used without a null check.
	 */
	public void setPresence(Presence.Type presenceType, String presenceStatus) {
		Presence presence = new Presence(presenceType);
		presence.setStatus(presenceStatus);
		connection.sendPacket(presence);
	}

	/**
	 * Only messages of type chat pass the filter; a null connection adds nothing.
	 */
	public void setPacketListener(XMPPConnection connection) {
		if (connection == null)
			return;
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(new PacketListener() {


			@SuppressLint("NewApi")
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;

				boolean delayed =false;
				boolean slowXMPP = false;
				DelayInformation inf = null;
				try {
					inf = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
				}catch (Exception ex){
					Log.e(TAG, "No Delay data");
				}
				if (inf != null) {
					Date date = inf.getStamp();
					Calendar c = Calendar.getInstance();
					// Age in whole seconds of a message the server held back: a stamp 400 s old
					// sets delayed and slowXMPP, one 10 s old only slowXMPP, and one exactly 5 s
					// old neither.
					long i = (c.getTimeInMillis() - date.getTime()) / 1000;
					Log.i(TAG, "Message timestamp " + i);


					if (i > 300) {
						 delayed = true;
					}

					if (i > 5) {
						slowXMPP = true;
					}
				}



				if (message.getType() == Message.Type.error) {
					Log.i(TAG, "Error " + message.getError().toString());
				}

				// Bodiless packets, such as receipt-only messages, are ignored here; receipts
				// arrive through the receipt listener.
				if (message.getBody() != null) {


					// The bare address drops the resource, so 1001@h/phone becomes 1001@h; sendTo
					// "ME" means storeMessageInDB files it as received.
					String fromName = StringUtils.parseBareAddress(message
							.getFrom());
					Log.i(TAG, "Got text [" + message.getBody()
							+ "] from [" + fromName + "]");
					String sendBy = fromName;
					String sendTo = "ME";

					String text = message.getBody();

					if(text.startsWith(WEBRTC_HEADER_INCOMING))
					{
						if(allowDralaLinVideo == false){

							return;
						}


						// A call invite held more than 300 s is stale, so no call screen is
						// started and nothing is stored.
						if(delayed){
							Log.i(TAG, "Delayed");
							return;
						}

						String[] splitSendBy = sendBy.split("@");
						String lsendBy = splitSendBy[0];


						Intent intent = new Intent("com.welmevik.dialer.custom.intent.action.VIDEO_CALL_REQUEST_CONNECT");
						intent.setPackage(getContext().getPackageName());
						intent.putExtra("remotePartySipNumber",lsendBy);
						intent.putExtra("callerId",lsendBy);
						getContext().sendBroadcast(intent);


						lastPacketID = message.getPacketID();
						Log.i(TAG, "Incoming message "+lastPacketID);

						refreshChat();
					}
					else if(text.startsWith(WEBRTC_HEADER_DISCONNECT))
					{
						if(allowDralaLinVideo == false){

							return;
						}


						if(delayed){
							return;
						}

						String[] splitSendBy = sendBy.split("@");
						String lsendBy = splitSendBy[0];
						Log.e(TAG, "Caller DISCONNECTED FROM ###"+lsendBy);
						Intent intent = new Intent("com.welmevik.dialer.custom.intent.action.VIDEO_CALL_REQUEST_DISCONNECT");
						intent.setPackage(getContext().getPackageName());
						intent.putExtra("remotePartySipNumber",lsendBy);


								// A failing broadcast is only logged, so the stored notices below
								// are still updated.
								try{
									if(isVideoStopping == false) {

										getContext().sendBroadcast(intent);
									}
								}
								catch(RuntimeException ex){

									Log.e(TAG,"No receiver");
								}


						// A disconnect while an incoming invite is pending rewrites its row as a
						// missed call and flags SipService; a pending outgoing invite becomes a
						// rejected call.
						if(lastPacketID != null) {
							Log.i(TAG, "Incoming disconnect message "+message.getPacketID());
							updateMessageInDB(lsendBy,lastPacketID,"Missed video call");
							SipService.getService().setMissedInBackground(true);
							lastPacketID = null;
						}

						if(lastOutPacketID != null) {
							Log.i(TAG, "Incoming out disconnect message "+message.getPacketID());
							updateMessageInDB(lsendBy,lastOutPacketID,"Rejected video call");
							lastOutPacketID = null;
						}
					}
					else if(text.startsWith(WEBRTC_HEADER_READY_1))
					{
						if(allowDralaLinVideo == false){


							return;
						}




						// Unlike invites, READY messages are acted on however late; lateness only
						// shows a toast.
						if(slowXMPP) {
							showSlowConnectionToast();
						}

						String[] splitSendBy = sendBy.split("@");
						String lsendBy = splitSendBy[0];
						Log.e(TAG, "Caller WEBRTC_HEADER_READY_1 FROM ###"+lsendBy);
						Intent intent = new Intent("com.welmevik.dialer.custom.intent.action.BROADCAST_VIDEO_CALL_REQUEST_DESTINATION_READY_ONE");
						intent.setPackage(getContext().getPackageName());
						intent.putExtra("remotePartySipNumber",lsendBy);
						// The call has been answered, so a later disconnect must not rewrite
						// either notice as missed or rejected.
						lastPacketID = null;
						lastOutPacketID = null;

						getContext().sendBroadcast(intent);
					}
					else if(text.startsWith(WEBRTC_HEADER_READY_2))
					{
						if(allowDralaLinVideo == false){

							return;
						}



						if(slowXMPP) {
							showSlowConnectionToast();
						}


						String[] splitSendBy = sendBy.split("@");
						String lsendBy = splitSendBy[0];
						lastPacketID = null;
						lastOutPacketID = null;

						Log.e(TAG, "Caller WEBRTC_HEADER_READY_2 FROM ###"+lsendBy);
						Intent intent = new Intent("com.welmevik.dialer.custom.intent.action.BROADCAST_VIDEO_CALL_REQUEST_DESTINATION_READY_TWO");
						intent.setPackage(getContext().getPackageName());
						intent.putExtra("remotePartySipNumber",lsendBy);
						getContext().sendBroadcast(intent);
					}
					else if(text.startsWith(WEBRTC_HEADER_MESSAGE))
					{
						if (!allowDralaLinVideo) {

							return;
						}


						String[] splitSendBy = sendBy.split("@");
						String lsendBy = splitSendBy[0];

						lastPacketID = null;
						lastOutPacketID = null;


						// Everything after the prefix: prefix + "{...}" yields "{...}".
						String JSON = text.substring(WEBRTC_HEADER_MESSAGE.length());
						Log.e(TAG, "Caller WEBRTC_HEADER_MESSAGE FROM ###"+lsendBy);
						Log.e(TAG, "Caller WEBRTC_HEADER_MESSAGE ###"+JSON);
						Intent intent = new Intent("com.welmevik.dialer.custom.intent.action.BROADCAST_VIDEO_CALL_REQUEST_MESSAGE");
						intent.setPackage(getContext().getPackageName());
						intent.putExtra("remotePartySipNumber",lsendBy);
						intent.putExtra("message",JSON);
						getContext().sendBroadcast(intent);
					}
					else if(text.startsWith(HTTP_MSG_IMAGE_HEADER)){
						// Stored before the download starts, so the download's update finds the message.
						storeMessageInDB(sendBy, sendTo, text, message.getPacketID());
						// The sender's number picks the message table the download updates by
						// packet ID.
						String[] splitSendBy = sendBy.split("@");
						String lsendBy = splitSendBy[0];
						FileDownloadHandler fileDownLoad = new FileDownloadHandler(
								mContext, lsendBy, message.getBody(),
								message.getPacketID());
						// From API 11 the pool executor lets downloads run in parallel instead of
						// the serial default.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							fileDownLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							fileDownLoad.execute();
						}
						return;
					}

					// Reached by invites and by all signalling branches that did not return;
					// storeMessageInDB turns invites into call text and drops the other signalling
					// bodies unless debugWebRTC is set.
					storeMessageInDB(sendBy, sendTo, text, message.getPacketID());
				}
			}
		}, filter);
	}

	/** Packet listeners run on the library's threads, which have no looper: the toast goes to the main one. */
	private void showSlowConnectionToast() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), "Bandwidth or connectivity issues",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Needs a non-null connection, which is why destroyChatManager calls it only inside its null
	 * check.
	 */
	public void removeConnectionListener() {
		connection.removeConnectionListener(mConnectionListener);
		mConnectionListener = null;
	}

	public void setConnectionListener(XMPPConnection connection) {
		if (connection == null)
			return;
		// One intent field is shared by all callbacks and replaced on each call.
		mConnectionListener = new ConnectionListener() {
			Intent intent;

			@Override
			public void connectionClosed() {
				intent = new Intent(CONNECTION_CLOSED);
				getContext().sendBroadcast(intent);

				// Not closing: connectXMPP runs on this callback's thread and replaces the
				// connection with a new one.
				if(isClosing )
				{
				Log.e(TAG, "Will be closed");
				}
				else{
					Log.e(TAG, CONNECTION_CLOSED);
					connectXMPP();
				}
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				intent = new Intent(CONNECTION_CLOSED_ON_ERROR);
				getContext().sendBroadcast(intent);
				Log.e(TAG, CONNECTION_CLOSED_ON_ERROR);
			}

			@Override
			public void reconnectingIn(int i) {
				// Once the reported countdown is below 4, each tick broadcasts RECONNECTING and
				// calls connect on the current connection, next to the library's own retry.
				if (i < 4) {
					intent = new Intent(RECONNECTING);
					getContext().sendBroadcast(intent);
					reconnect();
				}
			}

			@Override
			public void reconnectionSuccessful() {
				intent = new Intent(RECONNECTION_SUCCESSFULL);
				getContext().sendBroadcast(intent);
				Log.e(TAG, RECONNECTION_SUCCESSFULL);
			}

			@Override
			public void reconnectionFailed(Exception e) {
				intent = new Intent(RECONNECTION_FAILED);
				getContext().sendBroadcast(intent);
				Log.e(TAG, RECONNECTION_FAILED);
			}
		};
		connection.addConnectionListener(mConnectionListener);
	}

	/**
	 * Only XMPPException is caught; other runtime errors reach the calling listener thread.
	 */
	void reconnect() {
		try {
			Log.e(TAG, RECONNECTING);
			connection.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sender's number names the per-contact table in which the row with messageID gets
	 * newText.
	 */
	public void updateMessageInDB(String sendBy,String messageID,String newText){
		MessageDataSource mD = new MessageDataSource(getContext());
		mD.open(sendBy);
		mD.updateMsgTextInMsgTable(messageID,newText);
		mD.close();
		refreshChat();
	}
	/**
	 * Outgoing messages (sendBy "ME") are filed under the recipient with status TRYING, incoming
	 * ones under the sender as UNREAD; both the conversation row and the message row are written.
	 * Parts after "@" are dropped, so 1001@h becomes 1001.
	 */
	void storeMessageInDB(String sendBy, String sendTo, String text,
						  String messageID) {

		String[] splitSendBy = sendBy.split("@");
		String sendByNumber = splitSendBy[0];
		String[] splitSendTo = sendTo.split("@");
		String sendToNumber = splitSendTo[0];

		Calendar c = Calendar.getInstance();
		// The current time is formatted here and then reformatted by ChatUtils before it is stored
		// with the conversation.
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
		String currentDateTimeString = df.format(c.getTime());

		currentDateTimeString = ChatUtils
				.parseDateToyyyyMMdd_hhmmss(currentDateTimeString);

		if(debugWebRTC == false) {
			if (text.startsWith(WEBRTC_HEADER_INCOMING)) {

				// Only our own outgoing invite sets lastOutPacketID; received ones just get the
				// incoming text.
				if (sendByNumber.equals("ME")) {
					text = "Outgoing video call.";
					lastOutPacketID = messageID;

					Log.i(TAG, "Sending video out "+lastOutPacketID);
				} else {
					text = "Incoming video call.";
				}
			} else if (text.startsWith(WEBRTC_HEADER_DISCONNECT)
					|| text.startsWith(WEBRTC_HEADER_MESSAGE)
					|| text.startsWith(WEBRTC_HEADER_READY_1)
					|| text.startsWith(WEBRTC_HEADER_READY_2)) {
				return;
			}
		}
		// if msg send by me
		if (sendByNumber.equals("ME")) {

			ConversationDataSource conver = new ConversationDataSource(
					getContext());
			conver.open();
			conver.checkConversation(sendToNumber, text, currentDateTimeString,
					Status.TRYING.intValue);
			conver.close();

			MessageDataSource storeMessage = new MessageDataSource(getContext());
			storeMessage.open(sendToNumber);
			storeMessage.createMessage(sendByNumber, text,
					Status.TRYING.intValue, messageID);
			storeMessage.close();

		}
		// if msg received by me
		else {
			ConversationDataSource conver = new ConversationDataSource(
					getContext());
			conver.open();
			conver.checkConversation(sendByNumber, text, currentDateTimeString,
					Status.UNREAD.intValue);
			conver.close();

			MessageDataSource storeMessage = new MessageDataSource(getContext());
			storeMessage.open(sendByNumber);
			storeMessage.createMessage(sendByNumber, text, Status.UNREAD.intValue,
					messageID);
			storeMessage.close();

		}


		refreshChat();
	}

	void refreshChat() {
		Intent i = new Intent("com.welmevik.dialer.custom.intent.action.REFRESH_CHAT");
		getContext().sendBroadcast(i);
	}

	/**
	 * Stored before sending, so the row exists when changeMsgStatus and a later receipt look it up
	 * by packet ID.
	 */
	public void sendTextMessage(String sendToWithoutDomain, String text) {
		String sendTo = sendToWithoutDomain + "@" + HOST;
		Log.i(TAG, "Sending text [" + text + "] to [" + sendTo + "]");
		Message msg = new Message(sendTo, Message.Type.chat);
		msg.setBody(text);
		DeliveryReceiptManager.addDeliveryReceiptRequest(msg);

		String sendBy = "ME";
		storeMessageInDB(sendBy, sendToWithoutDomain, text, msg.getPacketID());
		if (connection.isConnected()) {
			// Marked sent before it goes, so a quick delivery receipt is not overwritten.
			changeMsgStatus(sendToWithoutDomain, msg.getPacketID(),Status.SEND.intValue);
			connection.sendPacket(msg);

			Log.e(TAG, "Message send no : " + msg.getPacketID());
		} else {
			Log.e(TAG, "Chat is not connected");
			changeMsgStatus(sendToWithoutDomain, msg.getPacketID(),Status.SEND_FAILED.intValue);
			// Shown on the caller's thread, which must have a looper; the retry reconnects the
			// existing connection, and the message itself stays SEND_FAILED.
			Toast.makeText(getContext(), "Chat not connected.",
					Toast.LENGTH_LONG).show();
			try {
				connection.connect();
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "Chat is not connected -2");
		}
	}

	/**
	 * The row keeps the local file path under the packet ID of msg, and msg goes to
	 * FileUploadsHandler so later updates can match that same ID.
	 */
	@SuppressLint("NewApi")
	public void sendImageMessage(String sendToWithoutDomain, String filePath) {

		String sendTo = sendToWithoutDomain + "@" + HOST;
		Log.i(TAG, "Sending image [" + filePath + "] to [" + sendTo + "]");
		Message msg = new Message(sendTo, Message.Type.chat);

		String sendBy = "ME";
		storeMessageInDB(sendBy, sendToWithoutDomain, LOCAL_MSG_IMAGE_HEADER
				+ filePath, msg.getPacketID());

		FileUploadsHandler fileUpload = new FileUploadsHandler(mContext,
				filePath, sendToWithoutDomain, msg);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fileUpload
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			fileUpload.execute();
		}
	}

	/**
	 * When disconnected nothing is sent or stored, and no status changes; errors are only logged.
	 */
	public void sendMsgUsingMessageObject(Message msg) {
		DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
		try {
			if (connection.isConnected()) {
				connection.sendPacket(msg);

				Log.e(TAG, "Message send no : " + msg.getPacketID());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to send message" + ex.toString());
		}
	}

	/**
	 * Updates the message row and the contact's conversation row to the same status, keyed by the
	 * contact's number.
	 */
	void changeMsgStatus(String sendBy, String messageID, int status) {

		MessageDataSource mD = new MessageDataSource(getContext());
		mD.open(sendBy);
		mD.updateMsgStatusAsReceivedInMsgTable(messageID, status);
		mD.close();

		ConversationDataSource cD = new ConversationDataSource(getContext());
		cD.open();
		cD.updateMsgStatusAsReceivedInConversationTable(sendBy, status);
		cD.close();

		refreshChat();
	}

	/**
	 * Sets a new status and file path on one message row, then refreshes the chat views.
	 */
	void updateMsgPathAsReceivedInMsgTable(String sendBy, String msgID,
										   int status, String path) {
		MessageDataSource mD = new MessageDataSource(getContext());
		mD.open(sendBy);
		mD.updateMsgPathAsReceivedInMsgTable(msgID, status, path);
		mD.close();
		refreshChat();
	}

	/**
	 * intValue is the number passed to the data sources; changing a number would change how the
	 * stored status is read back.
	 */
	public enum Status {
		READ(0), UNREAD(1), SEND(2), DELIVERED(3), NOT_DELIVERED(4), UPLOADING(5), UPLOAD_FAIL(
				6), TRYING(7), SEND_FAILED(8), DOWNLOADING(9), DOWNLOAD_COMPLETED(
				10), DOWNLOAD_FAILED(11);

		public int intValue;

		private Status(int value) {
			this.intValue = value;
		}

	}

}
