package com.welmevik.dialer;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the DralaLin contacts among the phone's contacts: a contact with a phone row labelled
 * "DralaLin" has that row's number as its SIP id, and its other number (or the same one) as its
 * number. They replace ContactDataSource's contacts, then CONTACT_SYNC is broadcast.
 */
public class ContactSyncService extends IntentService {

	public ContactSyncService() {
		super("ContactSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Set for the whole sync and cleared before the broadcast.
		MyApplication.isContactSyncActive = true;
		// Keeps cursor order. It is keyed by contact id, so a contact with two labelled rows keeps
		// the last one.
		Map<String, ContactModel> found = new LinkedHashMap<String, ContactModel>();
		Map<String, String[]> otherNumbers = new LinkedHashMap<String, String[]>();
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL }, null, null, null);
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			String number = cursor.getString(2);
			// A custom label is returned as typed; other types give the standard name in the
			// device's language.
			String label = Phone.getTypeLabel(getResources(), cursor.getInt(3), cursor.getString(4)).toString();
			// Compared without regard to case.
			if (label.equalsIgnoreCase(MsgManager.breezeContact)) {
				ContactModel contact = new ContactModel();
				contact.setcontactid(id);
				contact.setname(cursor.getString(1));
				// Only separators are removed; for example, "12 34-56" becomes "123456".
				contact.setsipid(PhoneNumberUtils.stripSeparators(number));
				contact.setnumber(number);
				contact.setnumbertype(label);
				found.put(id, contact);
			} else if (!otherNumbers.containsKey(id)) {
				otherNumbers.put(id, new String[] { number, label });
			}
		}
		cursor.close();
		for (ContactModel contact : found.values()) {
			String[] other = otherNumbers.get(contact.getcontactid());
			// With no other number, the labelled row's own number and label stay.
			if (other != null) {
				contact.setnumber(other[0]);
				contact.setnumbertype(other[1]);
			}
		}
		ContactDataSource contacts = new ContactDataSource(this);
		contacts.open();
		// A full replace: contacts that lost the label disappear from the table.
		contacts.replaceAllContacts(new ArrayList<ContactModel>(found.values()));
		contacts.close();
		MyApplication.isContactSyncActive = false;
		// Sent only after the new contacts are written.
		sendBroadcast(new Intent("com.welmevik.dialer.custom.intent.action.CONTACT_SYNC"));
	}
}
