/*
 * Serves contacts URIs from an in-memory SQLite database whose views build contacts, phones and
 * phone_lookup from raw_contacts and data.
 */
package com.welmevik.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

/**
 * STAND-IN for the phone's contacts provider (ContactsContract), which the host does not have.
 * It keeps raw contacts and their data rows in an in-memory SQLite database and answers the
 * queries the app makes: contacts, raw_contacts, data, data/phones, data/phones/filter/<number>
 * and phone_lookup/<number>. Each raw contact is its own contact; a StructuredName row gives its
 * display name, and phone numbers match once separators are stripped. Register it with
 * Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsStubProvider extends ContentProvider {

	private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4, PHONES_FILTER = 5, LOOKUP = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " display_name TEXT, photo_uri TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, is_super_primary INTEGER DEFAULT 0)");
				db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, photo_uri,"
						+ " photo_uri AS photo_thumb_uri FROM raw_contacts");
				db.execSQL("CREATE VIEW phones AS SELECT d._id AS _id, d.raw_contact_id, r.contact_id AS contact_id,"
						+ " r.display_name AS display_name, r.photo_uri AS photo_uri, r.photo_uri AS photo_thumb_uri,"
						+ " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4,"
						+ " d.is_super_primary AS is_super_primary FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
						+ " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
				db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, photo_uri, photo_thumb_uri,"
						+ " data1 AS number, data2 AS type, data3 AS label, data4 FROM phones");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return "contacts";
		case RAW_CONTACTS:
			return "raw_contacts";
		case DATA:
			return "data";
		case PHONES:
		case PHONES_FILTER:
			return "phones";
		case LOOKUP:
			return "phone_lookup";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		if (match == PHONES_FILTER || match == LOOKUP) {
			// Drops the caller's selection and arguments and matches only an equal stripped
			// number, whereas the platform's phone filter also matches names.
			selection = "data4 = ?";
			selectionArgs = new String[] { PhoneNumberUtils.stripSeparators(uri.getLastPathSegment()) };
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table.equals("data") && Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
			// The platform fills data4 with an E.164 form when it can; here it always gets the
			// stripped number.
			values.put("data4", PhoneNumberUtils.stripSeparators(values.getAsString("data1")));
		}
		long id = db.insert(table, null, values);
		if (table.equals("raw_contacts")) {
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
		} else if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
			ContentValues name = new ContentValues();
			name.put("display_name", values.getAsString("data1"));
			db.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString("raw_contact_id") });
		}
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(table(uri), selection, selectionArgs);
		db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; the platform's contacts provider returns a MIME type per URI.
		return null;
	}
}
