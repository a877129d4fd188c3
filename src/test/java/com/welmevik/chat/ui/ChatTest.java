/*
 * Drives the chat tab end to end against a running XMPP server. The app signs in as 1001, and a
 * second connection, Ben as 1002, sends it chat messages and collects the chat messages it gets.
 * Each test reads results three ways: the rows of the on-screen list, the message store through
 * MessageDataSource, and benGot. Delivery runs on other threads, so checks poll with
 * host.waitUntil instead of asserting at once. Gallery answers the image picker's content query
 * with one prepared file path.
 */
package com.welmevik.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.chat.databases.MessageDataSource;
import com.welmevik.chat.databases.MessageModel;
import com.welmevik.newdesign.Tabbar;
import com.welmevik.testing.AppHost;
import com.welmevik.testing.PhoneContacts;
import com.welmevik.testing.Xmpp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/** The phone's gallery: the path of a picked image. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test sets it before
		 * registering the provider.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Whatever the uri or selection, returns one row holding path; the caller must ask for
		 * exactly one column, since the row carries one value.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private AppHost host;
	private XMPPConnection ben;
	/**
	 * Smack calls the listener on its own thread while the test thread polls, hence a
	 * copy-on-write list.
	 */
	private final List<Message> benGot = new CopyOnWriteArrayList<Message>();

	@Before
	public void start() throws Exception {
		// The server must be up before the app signs in and before Ben logs in, since both connect
		// to it.
		Xmpp.start();
		host = new AppHost();
		host.signIn("1001", "sip-1001");
		ben = Xmpp.login("1002", "sip-1002");
		// The chat-type filter lets only chat messages reach the listener, which is why the cast
		// to Message holds.
		ben.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				benGot.add((Message) packet);
			}
		}, new MessageTypeFilter(Message.Type.chat));
	}

	@After
	public void stop() {
		ben.disconnect();
		host.close();
	}

	/**
	 * Waits for registration before choosing the Chat tab, then pumps so the tab's fragment is in
	 * place before a caller looks for its list.
	 */
	private Tabbar chatTab() {
		Tabbar tabs = host.launch(Tabbar.class, new Intent());
		host.awaitRegistration();
		Tabbar.mTabHost.setCurrentTabByTag("Chat");
		host.pump();
		return tabs;
	}

	private void benSays(String text) {
		Message message = new Message("1001@127.0.0.1", Message.Type.chat);
		message.setBody(text);
		DeliveryReceiptManager.addDeliveryReceiptRequest(message);
		ben.sendPacket(message);
	}

	/**
	 * A ListView creates child views only after measure and layout; a 480 by 2000 pixel area holds
	 * every row these tests expect, so getChildAt finds them.
	 */
	private ListView list() {
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private String rowText(int row, int id) {
		// Calls list() again, so every read lays the list out afresh and sees rows added since.
		return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
	}

	private List<MessageModel> stored(String party) {
		// Opens a data source for one party's thread, copies out all its messages and closes it,
		// so each poll reads what is stored at that moment.
		MessageDataSource messages = new MessageDataSource(host.app);
		messages.open(party);
		List<MessageModel> all = messages.getAllMessage(party);
		messages.close();
		return all;
	}

	/** The status of Ben's thread's message with this text (messages of one second come in any order). */
	private int status(String text) {
		for (MessageModel message : stored("1002")) {
			if (message.getText().equals(text)) {
				return message.getStatus();
			}
		}
		// -1 when no stored message has the text; callers wait for a particular status, so an
		// absent message just keeps the wait going.
		return -1;
	}

	private View row(String text) {
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches on chatText rather than on position; the first match wins if two rows share
			// a text.
			if (((TextView) list.getChildAt(i).findViewById(R.id.chatText)).getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		// Failing here names the missing text instead of returning a null view.
		throw new AssertionError("No row " + text);
	}

	private Fragment current(Activity tabs) {
		return ((Tabbar) tabs).getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private void send(String text) {
		((EditText) host.top().findViewById(R.id.dataToSend)).setText(text);
		host.top().findViewById(R.id.sendButton).performClick();
	}

	@Test
	public void messagesGoBothWaysWithReadStateAndReceipts() {
		Tabbar tabs = chatTab();
		benSays("Hi Ann");
		host.waitUntil("the conversation", 30000, () -> list().getCount() == 1);
		assertEquals("1002", rowText(0, R.id.chatParty));
		assertEquals("Hi Ann", rowText(0, R.id.chatText));
		assertEquals("unread", rowText(0, R.id.chatStatus));

		// Opening the thread must leave Ben's message stored as READ.
		list().performItemClick(list().getChildAt(0), 0, 0);
		host.pump();
		assertTrue(current(tabs) instanceof ChatDetailsFragment);
		assertEquals(MyChatManager.Status.READ.intValue, stored("1002").get(0).getStatus());

		send("Hello Ben");
		// Ben's latest chat message must be the reply, showing it crossed the server.
		host.waitUntil("Ben's copy", 30000, () -> !benGot.isEmpty() && "Hello Ben".equals(benGot.get(benGot.size() - 1).getBody()));
		// The stored status turning DELIVERED is taken as the receipt's arrival, and the row's
		// label must then read delivered.
		host.waitUntil("the receipt", 30000, () -> status("Hello Ben") == MyChatManager.Status.DELIVERED.intValue);
		assertEquals("delivered", ((TextView) row("Hello Ben").findViewById(R.id.chatStatus)).getText().toString());
	}

	@Test
	public void withTheChatDownASendIsMarkedFailed() throws Exception {
		chatTab();
		benSays("ping");
		host.waitUntil("the conversation", 30000, () -> list().getCount() == 1);
		list().performItemClick(list().getChildAt(0), 0, 0);
		host.pump();
		List<String> closed = new CopyOnWriteArrayList<String>();
		// The receiver is registered before the second login, so the closing broadcast cannot go
		// out before anyone listens.
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				closed.add(intent.getAction());
			}
		}, new IntentFilter(MyChatManager.CONNECTION_CLOSED_ON_ERROR));
		// Ann signing in on another phone ends this one's chat session.
		XMPPConnection otherPhone = Xmpp.login("1001", "sip-1001");
		host.waitUntil("the chat down", 30000, () -> !closed.isEmpty());
		// This send happens while the chat is down, so it must end up stored as SEND_FAILED.
		send("lost");
		host.waitUntil("the failure", 30000, () -> status("lost") == MyChatManager.Status.SEND_FAILED.intValue);
		otherPhone.disconnect();
	}

	@Test
	public void theChatComesUpWhenItsServerDoes() throws Exception {
		// Ben and the server go down before the tab opens, so the app's first chat connection
		// fails.
		ben.disconnect();
		Xmpp.stop();
		chatTab();
		// The chat's first connection has been refused by now.
		Thread.sleep(1000);
		// Ben's new message reaching the list shows the app's chat connected again with no action
		// from the test.
		ben = Xmpp.login("1002", "sip-1002");
		benSays("back again");
		host.waitUntil("the conversation", 30000, () -> list().getCount() == 1);
	}

	@Test
	public void aChatNotificationOpensItsThread() {
		// Launching Tabbar with this action and a from extra goes straight to the thread with
		// 1002, with no tab switch or registration wait; the title shows the party.
		Intent open = new Intent("com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD");
		open.putExtra("from", "1002");
		Tabbar tabs = host.launch(Tabbar.class, open);
		host.pump();
		assertTrue(current(tabs) instanceof ChatDetailsFragment);
		assertEquals("1002", ((TextView) tabs.findViewById(R.id.custom_title)).getText().toString());
	}

	@Test
	public void aPickedImageIsUploadedAndSentAndAReceivedOneIsDownloadedAndShown() throws Exception {
		// The launcher icon, copied into the cache, serves as the picked picture, and its size is
		// the reference for the upload check.
		File picture = new File(host.app.getCacheDir(), "beach.png");
		Files.copy(new File("src/main/res/drawable/ic_launcher.png").toPath(), picture.toPath());
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		Tabbar tabs = chatTab();
		benSays("send a picture");
		host.waitUntil("the conversation", 30000, () -> list().getCount() == 1);
		list().performItemClick(list().getChildAt(0), 0, 0);
		host.pump();

		// Hands the thread fragment a successful pick result for a media uri, as the gallery's
		// return would; the preview dialog it opens holds the send button.
		current(tabs).onActivityResult(12321, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Dialog preview = ShadowDialog.getLatestDialog();
		preview.findViewById(R.id.dialogButtonSend).performClick();
		host.waitUntil("Ben's image", 30000, () -> !benGot.isEmpty()
				&& benGot.get(benGot.size() - 1).getBody().startsWith(MyChatManager.HTTP_MSG_IMAGE_HEADER));
		// The body is the header followed by the upload's URL; fetching it and matching the byte
		// count against the file shows the whole image went up.
		String url = benGot.get(benGot.size() - 1).getBody().substring(MyChatManager.HTTP_MSG_IMAGE_HEADER.length());
		InputStream in = new URL(url).openStream();
		assertEquals(Files.size(picture.toPath()), in.readAllBytes().length);
		in.close();
		host.waitUntil("delivered", 30000,
				() -> status(MyChatManager.LOCAL_MSG_IMAGE_HEADER + picture.getPath()) == MyChatManager.Status.DELIVERED.intValue);

		// Ben sends the same URL back, so the app must download it into its files directory and
		// mark it DOWNLOAD_COMPLETED.
		benSays(MyChatManager.HTTP_MSG_IMAGE_HEADER + url);
		host.waitUntil("the download", 30000, () -> stored("1002").stream().anyMatch(message -> message.getText()
				.startsWith(MyChatManager.LOCAL_MSG_IMAGE_HEADER + host.app.getFilesDir())
				&& message.getStatus() == MyChatManager.Status.DOWNLOAD_COMPLETED.intValue));
		// Three rows, Ben's text plus the sent and the received image, of which exactly two show
		// their image view.
		host.waitUntil("both images", 30000, () -> list().getCount() == 3 && IntStream.range(0, 3)
				.filter(i -> list().getChildAt(i).findViewById(R.id.chatImage).getVisibility() == View.VISIBLE).count() == 2);
	}

	@Test
	public void dralaLinContactsAreSyncedListedFilteredAndPickedToChat() {
		// Zoe and bob are added with a DralaLin entry and Carl without one; only the first two are
		// expected in the picker.
		PhoneContacts.add("Zoe", null, "5551001", null, "1002", "DralaLin");
		PhoneContacts.add("bob", null, "1003", "DralaLin");
		PhoneContacts.add("Carl", null, "5551003", null);
		Tabbar tabs = chatTab();
		host.top().findViewById(R.id.rightHeaderImageButton).performClick();
		host.pump();
		assertTrue(current(tabs) instanceof Contact_Picker_Fragment);
		ListView contacts = (ListView) host.top().findViewById(R.id.listView1);
		host.waitUntil("the synced contacts", 30000, () -> contacts.getAdapter().getCount() == 2);
		contacts.measure(0, 0);
		contacts.layout(0, 0, 480, 2000);
		assertEquals("Zoe", ((TextView) contacts.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("bob", ((TextView) contacts.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

		((EditText) host.top().findViewById(R.id.editText1)).setText("zo");
		host.waitUntil("the filter", 30000, () -> contacts.getAdapter().getCount() == 1);
		// After leaving the screen and coming back, clearing the box must still restore both
		// contacts.
		host.leaveAndReturn();
		((EditText) host.top().findViewById(R.id.editText1)).setText("");
		host.waitUntil("the whole list again", 30000, () -> contacts.getAdapter().getCount() == 2);
		host.top().findViewById(R.id.rightHeaderImageButton).performClick();
		host.pump();
		// Clicking the header button again while the picker is open leaves the button visible.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.rightHeaderImageButton).getVisibility());

		// getView builds Zoe's row directly; clicking its container opens her thread with her
		// DralaLin number 1002 as the argument, not the phone number 5551001.
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.container).performClick();
		host.pump();
		assertTrue(current(tabs) instanceof ChatDetailsFragment);
		assertEquals("1002", current(tabs).getArguments().getString("remotePartySipNumber"));
	}
}
