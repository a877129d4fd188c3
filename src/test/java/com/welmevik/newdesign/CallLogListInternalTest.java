/*
 * Fills the call log through DBAdapter, opens Tabbar and checks its history list. Only the
 * signed-in account's calls are shown, newest first, with contact names and labels. One row is
 * deleted by a long press and all rows by the header button, each after the confirming dialog is
 * accepted.
 */
package com.welmevik.newdesign;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.dialer.DBAdapter;
import com.welmevik.testing.AppHost;
import com.welmevik.testing.PhoneContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallLogListInternalTest {

	private AppHost host;

	@Before
	public void start() {
		host = new AppHost();
		host.signIn("1001", "sip-1001");
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Without an explicit measure and layout the list has no child views for getChildAt; the
	 * 2000-pixel height leaves room for every row.
	 */
	private ListView rows() {
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void theHistoryShowsTheUsersCallsWithContactsAndDeletesThem() {
		PhoneContacts.add("Dora", null, "5556001", null);
		PhoneContacts.add("Eli", null, "5556002", null, "1005", "DralaLin");
		DBAdapter db = new DBAdapter(host.app);
		db.open();
		// The last argument is the account of the call. The row for another account must stay
		// hidden, which leaves three rows, shown in descending order of the first argument.
		db.insertCall(1000, "", "5556001", 1, 1, "", 10, "0", "1001@example.com");
		db.insertCall(2000, "", "1005", 2, 1, "", 10, "0", "1001@example.com");
		db.insertCall(3000, "", "5556003", 3, 1, "", 0, "0", "1001@example.com");
		db.insertCall(4000, "", "5556004", 3, 1, "", 0, "0", "someone@example.com");
		db.close();

		host.launch(Tabbar.class, new Intent());
		ListView list = rows();
		assertEquals(3, list.getCount());
		// An unknown number shows as its own name. The second contact is matched through its extra
		// number 1005 and shows its label; the first is matched by its number and labelled Mobile.
		assertEquals("5556003", text(list, 0, R.id.name));
		assertEquals("Eli", text(list, 1, R.id.name));
		assertEquals("DralaLin", text(list, 1, R.id.label));
		assertEquals("Dora", text(list, 2, R.id.name));
		assertEquals("Mobile", text(list, 2, R.id.label));

		// A long press opens a confirmation; its positive button deletes only that row.
		list.getChildAt(1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		list = rows();
		assertEquals(2, list.getCount());
		assertEquals("Dora", text(list, 1, R.id.name));

		// The header button asks once more and then clears every remaining row.
		host.top().findViewById(R.id.rightHeaderImageButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(0, rows().getCount());
	}
}
