/*
 * Keeps per-contact presence and SIP text messages in Android content providers. Presence is a
 * contacts Data row with the custom MIMETYPE, stored under a raw contact that getRawContactId
 * finds from a contact ID, and written by update-then-insert. Messages are rows at
 * SipMessage.MESSAGE_URI, and a contact's thread is reached by appending its ID to
 * THREAD_ID_URI_BASE; helpers insert, restatus, mark read, count and delete them. Phone-number
 * lookups turn senders and numbers into contact names and IDs. Every method is static and works
 * only through the given Context's content resolver.
 */
package com.welmevik.dialer;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MsgManager {

	/** The MIMETYPE */
	public static final String MIMETYPE = "vnd.android.cursor.item/breeze";
	
	public static final String AUTHORITY = "com.welmevik.dialer";
	public static long lastAddedContactID=-1;
	
	public static final String BASE_ITEM_TYPE = "vnd.android.cursor.item/vnd.welmevik";

	public static final String BASE_DIR_TYPE = "vnd.android.cursor.dir/vnd.welmevik";

	
	/**
	 * Stored in DATA1 of the presence row; setContactPresence maps status 0, 1, 2 and 3 to
	 * invisible, offline, online and busy.
	 */
	public static final String presence_offline = "offline";
	public static final String presence_invisible = "invisible";
	public static final String presence_online = "online";
	public static final String presence_busy = "busy";
	
	public static final String contactDelimeter= ";";
	/**
	 * Phone type label compared case-insensitively in resetAllContacts and getSipNumberByContactId
	 * to pick out SIP numbers.
	 */
	public static final String breezeContact= "DralaLin";
	/**
	 * Query for Cursor helper.
	 */
	private static final String[] PHONE_PROJECTION = new String[] {
			Phone._ID, Phone.DISPLAY_NAME, // 1
			Phone.LABEL, // 2
			Phone.TYPE, // 3
			Phone.NUMBER, // 4
			Phone.CONTACT_ID, // 5
			Phone.IS_SUPER_PRIMARY // 6
	};
	/**
	 * Column 1 is CONTACT_ID, which getNewestContactID reads by index.
	 */
	private static final String[] PROJECTION_FILTERED_MEMBERS = new String[] {
			RawContacts._ID,
			RawContacts.CONTACT_ID
	};
	private static final String PEOPLE_SORT = "display_name COLLATE LOCALIZED ASC";
	
    /**
     * Writes one presence string for a raw contact. For example, status 2 stores "online", and any
     * status outside 0 to 3, such as 7, stores "invisible" like 0. Any exception from the update
     * or insert is caught and only logged, so callers never see a failure.
     */
    public static void setContactPresence( Context context, long rawContactId, int status ) {
        String presenceVal;
        
        switch( status ) {
            case 0:
            	presenceVal=presence_invisible;
                break;
            case 1:
            	presenceVal=presence_offline;
                break;
            case 2:
            	presenceVal=presence_online;
                break;
            case 3:
            	presenceVal=presence_busy;
                break;
            default:
            	presenceVal=presence_invisible;
                break;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(Data.DATA1, presenceVal);
            // update an existing presence row if possible
            int updated = context.getContentResolver().update(Data.CONTENT_URI, contentValues,
                	Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " +
                    Data.MIMETYPE +"= '"+MIMETYPE+"'", null);

            // update returns the number of rows changed, so 0 means this raw contact has no
            // presence row of this MIMETYPE yet.
            if (updated == 0) {
                // we don't already have an existing presence row
                contentValues.put(Data.RAW_CONTACT_ID, rawContactId);
                contentValues.put(Data.MIMETYPE, MIMETYPE);
                context.getContentResolver().insert(Data.CONTENT_URI, contentValues);
            }
        } catch (Exception e) {
            Log.v("MSGManager", "savePresence failed");
        }
    }
    
    /**
     * Sets presence on every contact whose number matches phone through the PhoneLookup filter;
     * with no match the loop does nothing.
     */
    public static void updateContactPresence(
    		Context context,
    		String phone,
    		int status) {

        Uri myContacts = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        String[] contactproj=new String[] {
        		PhoneLookup.DISPLAY_NAME,
       	 		PhoneLookup._ID};
       	String phoneNumberSortOrder = PhoneLookup.DISPLAY_NAME
        							+ " COLLATE LOCALIZED ASC";
        Cursor crsr = context.getContentResolver()
     		     .query(myContacts, contactproj, null, null, phoneNumberSortOrder);
		try
		{
	         while (crsr.moveToNext())
	         {
	        	 int contactID=crsr.getInt(crsr.getColumnIndex(PhoneLookup._ID)); 
	        	 long rawContactId=getRawContactId(context, contactID);
	        	 setContactPresence(context, rawContactId, status);
	         }
        }
        finally
        {
        	crsr.close();
        }
        
	}

	/**
	 * Returns the ID of the first raw contact row for the contact, or -1 if there is none. No sort
	 * order is given, so with several raw contacts which one comes first depends on the provider.
	 */
	public static long getRawContactId(Context context, int contactID) {
		long rawContactId=-1;
        Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactID) }, null);
        try {
            if (c.moveToFirst()) {
            	rawContactId = c.getLong(0);
            }
        }
        finally {
            c.close();
        }
        return rawContactId;
	}

    /**
     * Reads DATA1 of the contact's presence row. It falls back to "invisible" only when no row
     * exists; a row whose DATA1 is null yields null.
     */
    public static String getPresenceStatus( Context context, int contactID ) {
        String res = presence_invisible;
        long rawContactId=getRawContactId(context, contactID);
        Cursor r = context.getContentResolver().query( Data.CONTENT_URI,
            new String[] {
                Data.DATA1
            },
            Data.RAW_CONTACT_ID  + "=" + rawContactId + " AND " +
            Data.MIMETYPE + "= '"+MIMETYPE+"'", null, null );
        try
        {
            if( r.moveToFirst() ) {
            	res=r.getString( 0 );
            }
        }
        finally {
            r.close();
        }
        return res;
    }
    
	/**
	 * Every phone row whose type label equals "DralaLin" in any case is reset to invisible. Its
	 * number is collected with separators stripped, for example "+1 (555) 010-2000" becomes
	 * "+15550102000". Indexes 2, 3 and 4 follow PHONE_PROJECTION as LABEL, TYPE and NUMBER, so
	 * reordering that array breaks this method.
	 */
	public static List<String> resetAllContacts(
			Context context)
	{
		List<String> presenceContacts = new ArrayList<String>();
        Uri uri = Phone.CONTENT_URI;
         Cursor constantsCursor = context.getContentResolver().query(uri, PHONE_PROJECTION, null, null, PEOPLE_SORT);
	
         
         try
         {
	         while (constantsCursor.moveToNext())
	         {
	            // Rows without a TYPE are skipped, since getTypeLabel needs an int type.
	            if( !constantsCursor.isNull(3) ) {
	            	int phoneType = constantsCursor.getInt(3);
	            	String label=constantsCursor.getString(2);
	            	// For a custom type, getTypeLabel returns the row's own label, which is how a
	            	// number labelled "DralaLin" is recognised.
	            	String typeLabel = (String)Phone.getTypeLabel(context.getResources(), phoneType, label);
	            	String formattednumber = constantsCursor.getString(4);
	            	if( typeLabel.equalsIgnoreCase(breezeContact)) {
	            		int contactID=constantsCursor.getInt(constantsCursor.getColumnIndex(Phone.CONTACT_ID)); 
	            		long rawContactId=getRawContactId(context, contactID);
	            		// Reset to invisible
	            		setContactPresence(context, rawContactId, 0);
	            		String number = PhoneNumberUtils.stripSeparators(formattednumber);
	            		presenceContacts.add(number);
	            	}
	            }
             }
         }
         finally
         {
        	 if (constantsCursor != null)
        		 constantsCursor.close();
         }
         
         return presenceContacts;
	
	}
	
	/**
	 * Sorts raw contacts by _ID descending and returns the CONTACT_ID of the first row, which is
	 * the owner of the highest raw contact ID. For example, raw rows 10 (contact 4) and 12
	 * (contact 7) give 7. With no raw contacts the result is -1.
	 */
	public static long getNewestContactID(Context context)
	{

    	long id = -1;
       	String sortOrder = RawContacts._ID
       						+ " DESC";
       	
		Cursor cursor = context.getContentResolver()
							.query(RawContacts.CONTENT_URI, 	
								PROJECTION_FILTERED_MEMBERS, 
						     	null, 
						     	null, 
						     	sortOrder ); 
		try
		{
	        if (cursor.moveToFirst()) {
		     	 id=cursor.getLong(1); 	
	        }
         }
         finally
         {
        	 cursor.close();
         }    	
    	 return id;
	}

	/**
	 * Only the first phone row of the contact is checked. An empty string is returned unless that
	 * row is labelled "DralaLin".
	 */
	public static String getSipNumberByContactId(Context context, long contactid)
	{
       
		String number="";
		Uri uri = Phone.CONTENT_URI;
		String where = Phone.CONTACT_ID + "=?";
		String[] whereParameters=new String[]{ String.valueOf(contactid)};
		Cursor nmCur = context.getContentResolver().query(uri, new String[] {
				Phone._ID,
				Phone.LABEL,
				Phone.TYPE,
				Phone.NUMBER}, where, whereParameters, null);
    	try {
    		// This query has its own projection: index 1 is LABEL, 2 is TYPE and 3 is NUMBER.
    		// Unlike resetAllContacts, the number is returned with its separators in place.
    		if (nmCur.moveToFirst() && !nmCur.isNull(2)) {
		            int type = nmCur.getInt(2);
		            String label = nmCur.getString(1);
		            String typeLabel = (String)Phone.getTypeLabel(context.getResources(), type, label);
		            if(typeLabel.equalsIgnoreCase(breezeContact)) {
		            	number = nmCur.getString(3);
		            }  			
    		}
    		
    	} finally {
    		nmCur.close();
    	}
    	return number;
    }
    
	/**
	 * Stores the raw status and a derived type on rows matching receiver and msg. Status 0 or 1
	 * becomes type 6 (the value addNewMessage inserts), 2 becomes 2, and 3 or anything else
	 * becomes 5. For example, status 9 gives type 5.
	 */
	public static void setMessageStatus(Context context, String msgID,
			String receiver, int status) {

		ContentValues args = new ContentValues();
		int type = 0;
		switch (status)
		{
			case 0:
			case 1:
				type=6;
				break;
			case 2:
				type=2;
				break;
			case 3:
				type=5;
				break;
			default:
				type=5;
				break;
		}
		
		args.put("type", type);
		args.put("status", status);
		context.getContentResolver().update(SipMessage.MESSAGE_URI, args,
				"receiver=?" + " AND "
						+ "msg=?",
				new String[] { receiver, msgID });

	}
	
	/**
	 * Stores an incoming message addressed to "SELF" with the value 1 where addNewMessage uses 6.
	 */
	public static void addReceivedMessage(Context context, String msgID,
			String sender, String clearText) {
		
    	Uri myContacts = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sender));
        String[] contactproj=new String[] {
        		PhoneLookup.DISPLAY_NAME,
       	 		PhoneLookup._ID};
        
        String phoneNumberSortOrder = PhoneLookup.DISPLAY_NAME
        							+ " COLLATE LOCALIZED ASC";
        int contactID=-1;
        Cursor crsr = context.getContentResolver()
     		     .query(myContacts, contactproj, null, null, phoneNumberSortOrder);
		try
		{
	         // The loop keeps the last matching row, so when several contacts share the number,
	         // the last in display-name order wins. With no match the contact ID stays -1 and is
	         // stored as "-1".
	         while (crsr.moveToNext())
	         {
	        	 contactID=crsr.getInt(crsr.getColumnIndex(PhoneLookup._ID)); 
	         }
        }
        finally
        {
        	crsr.close();
        }  
		SipMessage rmsg = new SipMessage(sender,
				"SELF", Integer.toString(contactID),
				clearText, "text", System
						.currentTimeMillis(), 1,
				msgID);
		context.getContentResolver().insert(SipMessage.MESSAGE_URI,
				rmsg.getContentValues());
		
	}
	
	/**
	 * Stores an outgoing message from "SELF" with the value 6, and sets it read before converting
	 * it to ContentValues.
	 */
	public static void addNewMessage(Context context, String msgID,
			String receiver, String contactID, String clearText) {
		SipMessage msg = new SipMessage("SELF",
				receiver, contactID, clearText, "text",
				System.currentTimeMillis(), 6,
				msgID);
		msg.read=true;
		context.getContentResolver().insert(SipMessage.MESSAGE_URI,
				msg.getContentValues());
	}
	
	/**
	 * Matches on sender and msg, so a received message is found by the remote sender's number.
	 */
	public static void setMessageReadStatus(Context context, String msgID,
			String sender, boolean read) {
		ContentValues args = new ContentValues();
		args.put("read", read);
		context.getContentResolver().update(SipMessage.MESSAGE_URI, args,
				"sender=?" + " AND "
						+ "msg=?",
				new String[] { sender, msgID });

	}
	
	/**
	 * appendEncodedPath does not escape contactID, so it must already be a plain path segment.
	 * Every row under that thread URI is deleted.
	 */
	public static void deleteAllMessages(Context context, String contactID) {

		Uri.Builder threadUriBuilder = SipMessage.THREAD_ID_URI_BASE.buildUpon();
		threadUriBuilder.appendEncodedPath(contactID);
		context.getContentResolver().delete(threadUriBuilder.build(), null,
				null);
	}
	
	/**
	 * The null selection deletes every message row, across all threads.
	 */
	public static void deleteAllThreads(Context context) {

		context.getContentResolver().delete(SipMessage.MESSAGE_URI, null,
				null);
	}
	
	/**
	 * last holds column 3 of the final row in the thread (null if the thread is empty); number
	 * holds the unread count.
	 */
	public static final class UnreadMessageInfo {
		String last;
		int number;
	}

	/**
	 * Unread count is the row count minus the sum of column 9. For example, five rows with 1, 1,
	 * 0, 1, 0 give viewed 3 and number 2. The indexes follow the column order of the provider's
	 * full projection, since the projection is null.
	 */
	public static UnreadMessageInfo getNumberofUnreadMessages(
			Context context, String contactID) {
		int viewed = 0;
		UnreadMessageInfo info = new UnreadMessageInfo();
		Uri.Builder threadUriBuilder = SipMessage.THREAD_ID_URI_BASE
				.buildUpon();
		threadUriBuilder.appendEncodedPath(contactID);
		Cursor cursor = context.getContentResolver().query(
				threadUriBuilder.build(), null, null, null, null);
		try {
	         while ( cursor.moveToNext() ) {
				viewed += cursor.getInt(9);
				info.last = cursor.getString(3);
	         }
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		info.number = cursor.getCount() - viewed;
		return info;
	}
	
	/**
	 * Counts rows in all threads whose read column equals "0".
	 */
	public static int getTotalNumberofUnreadMessages(Context context) {
		Cursor cursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI, null,
				"read=?", new String[] { "0" },
				null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Returns the display name for a contact _ID, or an empty string when no contact matches.
	 */
	public static String getContactName(Context context, String contactid) {
		String name = "";
		String where = Contacts._ID + " = ?";
		String[] selectionArgs = new String[] { contactid };
		String[] projection = new String[] { Contacts.DISPLAY_NAME };
		Cursor nmCur = context.getContentResolver().query(
				Contacts.CONTENT_URI,
				projection, // Which columns to return
				where, // Which rows to return
				selectionArgs, // Selection arguments
				null);
		if (nmCur.getCount() > 0) {
	         while ( nmCur.moveToNext() ) {
			name = nmCur.getString(nmCur.getColumnIndex(Contacts.DISPLAY_NAME));
	         }
		}
		nmCur.close();
		
		return name;
	}
	
	public static final class ContactInfo {
		public String name;
		public int id;
	}
	/**
	 * Defaults to the number itself as name and -1 as id, and overwrites both only from the first
	 * row the phone filter returns.
	 */
	public static ContactInfo getContactInfoFromNumber(Context activity, String phonenumber ){
	    ContactInfo ci = new ContactInfo();
	    ci.name = phonenumber;
	    ci.id = -1;
	
	    Uri myContactPhoneUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(phonenumber));
	    Cursor constantsCursor = activity.getContentResolver().query(myContactPhoneUri, PHONE_PROJECTION, null, null, null);
	    try
	    {
	    	if (constantsCursor.moveToFirst())
	    	{
	    		int nameField = constantsCursor.getColumnIndex(Phone.DISPLAY_NAME);
	    		ci.name = constantsCursor.getString(nameField);
	    		int idfield = constantsCursor.getColumnIndex(Phone.CONTACT_ID);
	    		ci.id = constantsCursor.getInt(idfield);
	    	}
	    }
	    finally
	    {
	    	if (constantsCursor != null)
	    		constantsCursor.close();
	    }
	return ci;
	}
	
	/**
	 * Deletes every raw contact of the contact in a single batch. RemoteException and
	 * OperationApplicationException are printed, not rethrown, so a failed delete is silent to the
	 * caller.
	 */
	public static void deleteContact(Context activity, String contactId) { 

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation> ();
		
		String where = RawContacts.CONTACT_ID + "=?"; 
		String[] whereArgs = new String[] {contactId}; 

		ops.add(ContentProviderOperation
				.newDelete(RawContacts.CONTENT_URI)
				.withSelection(where, whereArgs)
				.build());
		try {
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	} 	
}
