/*
 * Installs a content provider under the contacts authority and fills it the way the phone's
 * contacts app would. Each contact is one raw-contact row plus one name row and one phone row per
 * number, so app code querying ContactsContract finds them. install() must run before add(),
 * because the inserts go through that provider.
 */
package com.welmevik.testing;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welmevik.stubs.ContactsStubProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the phone's contacts through the contacts stand-in. */
public final class PhoneContacts {

	public static void install() {
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with its numbers; a label names a custom phone type. Returns its contact id. */
	public static long add(String name, String photoUri, String... numbersAndLabels) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues raw = new ContentValues();
		raw.put("photo_uri", photoUri);
		// The new row's id is parsed from the returned URI; the data rows below link to it, and
		// add() returns it.
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
		insert(resolver, id, StructuredName.CONTENT_ITEM_TYPE, name, null, null);
		// Arguments come in number/label pairs, so an odd count ends in
		// ArrayIndexOutOfBoundsException when the missing label is read.
		for (int i = 0; i < numbersAndLabels.length; i += 2) {
			String label = numbersAndLabels[i + 1];
			// Example: add("Fay", null, "5552100", null) writes one phone row with data1
			// "5552100", data2 the mobile type as a string and data3 null. A non-null label
			// switches data2 to the custom type and stores the label in data3.
			insert(resolver, id, Phone.CONTENT_ITEM_TYPE, numbersAndLabels[i],
					String.valueOf(label == null ? Phone.TYPE_MOBILE : Phone.TYPE_CUSTOM), label);
		}
		return id;
	}

	/**
	 * Writes one data row: data1 holds the value (name or number), data2 the phone type and data3
	 * the custom label.
	 */
	private static Uri insert(ContentResolver resolver, long rawId, String mimetype, String data1, String data2, String data3) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, data2);
		values.put(Data.DATA3, data3);
		return resolver.insert(Data.CONTENT_URI, values);
	}
}
