/*
 * Exercises MsgManager's static helpers on a Robolectric application whose contacts provider
 * PhoneContacts fills before each test. Presence is written by phone number and read by contact
 * id. Messages are added, marked read, given a status and deleted through the message content URI.
 * Contact lookups are checked for their fall-backs when a number or id is unknown.
 */
package com.welmevik.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.welmevik.testing.PhoneContacts;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Row id of the first contact added, whose stored number "+1 (555) 010-2000" is the one
	 * matched by "+15550102000" in the calls below and whose last argument is a label; only a row
	 * with that label gives a SIP number.
	 */
	private long ann;

	@Before
	public void contacts() {
		PhoneContacts.install();
		ann = PhoneContacts.add("Ann", null, "+1 (555) 010-2000", "DralaLin");
		PhoneContacts.add("Bob", null, "555-0300", null);
	}

	@Test
	public void presenceAndMessagesAreStoredPerContact() {
		// Code 2 is expected to read back as online. resetAllContacts returns the numbers it reset
		// and leaves their contacts invisible.
		MsgManager.updateContactPresence(context, "+15550102000", 2);
		assertEquals(MsgManager.presence_online, MsgManager.getPresenceStatus(context, (int) ann));
		assertEquals(Arrays.asList("+15550102000"), MsgManager.resetAllContacts(context));
		assertEquals(MsgManager.presence_invisible, MsgManager.getPresenceStatus(context, (int) ann));

		MsgManager.addReceivedMessage(context, "m1", "+15550102000", "hello");
		MsgManager.addReceivedMessage(context, "m2", "+15550102000", "again");
		// The contact id is passed as a string. The unread count stays 2, from the two received
		// messages, while last reports the most recently added text, here the outgoing one.
		MsgManager.addNewMessage(context, "m3", "+15550102000", String.valueOf(ann), "mine");
		MsgManager.UnreadMessageInfo info = MsgManager.getNumberofUnreadMessages(context, String.valueOf(ann));
		assertEquals(2, info.number);
		assertEquals("mine", info.last);
		// Marking m1 read lowers the total across all contacts from 2 to 1.
		MsgManager.setMessageReadStatus(context, "m1", "+15550102000", true);
		assertEquals(1, MsgManager.getTotalNumberofUnreadMessages(context));

		MsgManager.setMessageStatus(context, "m3", "+15550102000", 2);
		// Queries the provider directly to see that setMessageStatus wrote status 2; the type
		// column of this outgoing message is also 2.
		Cursor sent = context.getContentResolver().query(SipMessage.MESSAGE_URI, new String[] { "type", "status" },
				"msg=?", new String[] { "m3" }, null);
		sent.moveToFirst();
		assertEquals(2, sent.getInt(0));
		assertEquals(2, sent.getInt(1));
		sent.close();

		MsgManager.deleteAllMessages(context, String.valueOf(ann));
		assertEquals(0, MsgManager.getNumberofUnreadMessages(context, String.valueOf(ann)).number);
		// A sender with no contact row is counted under the contact id "-1".
		MsgManager.addReceivedMessage(context, "m4", "999", "stranger");
		assertEquals(1, MsgManager.getNumberofUnreadMessages(context, "-1").number);
		MsgManager.deleteAllThreads(context);
		assertEquals(0, MsgManager.getTotalNumberofUnreadMessages(context));
	}

	@Test
	public void presenceCodesOutsideTheKnownOnesAreInvisible() {
		// Code 3 maps to busy. An unmapped code such as 7, and an id with no contact row, both
		// read as invisible.
		MsgManager.updateContactPresence(context, "+15550102000", 3);
		assertEquals(MsgManager.presence_busy, MsgManager.getPresenceStatus(context, (int) ann));
		MsgManager.updateContactPresence(context, "+15550102000", 7);
		assertEquals(MsgManager.presence_invisible, MsgManager.getPresenceStatus(context, (int) ann));
		assertEquals(MsgManager.presence_invisible, MsgManager.getPresenceStatus(context, 12345));
	}

	@Test
	public void onlyDralaLinRowsGiveASipNumber() {
		long bob = MsgManager.getNewestContactID(context);
		// The newest contact is the second one added in contacts(), which has no label, so its SIP
		// number is an empty string rather than null.
		assertEquals("", MsgManager.getSipNumberByContactId(context, bob));
		assertEquals("+1 (555) 010-2000", MsgManager.getSipNumberByContactId(context, ann));
	}

	@Test
	public void contactLookupsFallBackAndDeleteRemovesTheContact() {
		// The lookup number has no dashes yet matches the stored "555-0300".
		MsgManager.ContactInfo found = MsgManager.getContactInfoFromNumber(context, "5550300");
		assertEquals("Bob", found.name);
		assertEquals("Bob", MsgManager.getContactName(context, String.valueOf(found.id)));
		MsgManager.deleteContact(context, String.valueOf(found.id));
		// After deletion the lookup falls back to the number itself as the name and to -1 as the
		// id, and getContactName returns an empty string.
		MsgManager.ContactInfo gone = MsgManager.getContactInfoFromNumber(context, "5550300");
		assertEquals("5550300", gone.name);
		assertEquals(-1, gone.id);
		assertEquals("", MsgManager.getContactName(context, String.valueOf(found.id)));
		// For an id that matches nothing, the unread info still comes back, with last left null.
		assertNull(MsgManager.getNumberofUnreadMessages(context, "none").last);
	}
}
