/*
 * Looks up a phone number in the device contacts and returns its photo thumbnail URI, display name
 * and localized number-type label as a three-string array, or null when nothing matches or the
 * lookup fails.
 */
package com.welmevik.contactslist.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactUtils {
	private static String TAG = "ContactUtils.java" ;
	@SuppressLint("InlinedApi")
	private static final String[] PHOTO_BITMAP_PROJECTION = new String[]{
        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        "label",
        "type"
    } ;
	public static String[] fetchContatMediaInfo(Activity activity , String phoneNumber){
		String photoURIString 	= "";
		String fullName 		= "";
		String type 			= "";
		String numberType 		= "Voicemail";
		try{
			// A null number throws here and is caught below, so the method returns null; "*97"
			// skips the query and returns {"", "Voicemail", ""}.
			if(phoneNumber.equals("*97"))
				return new String[]{photoURIString , numberType , type};
			Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI ,
					                              Uri.encode(phoneNumber));
			Cursor cursor =
			activity.getContentResolver().query(contactUri , PHOTO_BITMAP_PROJECTION , null , null , "display_name ASC");
			if(cursor == null)
				return null;
			// Only the first row is read, which is the alphabetically first display name because
			// of the ascending sort.
			if(cursor.moveToFirst()){
				photoURIString 	 = cursor.getString(0);
				fullName 		 = cursor.getString(1);
				String label 	 = cursor.getString(2);
				int numberTypeId = cursor.getInt(3);
				// getTypeLabel gives the stored custom label for a custom type and the
				// resource-based standard label otherwise.
				numberType       = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources() ,
									numberTypeId,label);
				String values[]  = new String[]{photoURIString , fullName , numberType};
				cursor.close();
					return values;
			}
			// No matching row leaves the method returning null.
			cursor.close();
		}catch(Exception e){
			// Any failure is only logged, and the caller gets null.
			Log.e(TAG , "Error Cause :" + e.getCause()+"\nError Message :"+ e.getMessage()+
								"\nError Localized Message :"+e.getLocalizedMessage());
		}
		return null;
	}
}
