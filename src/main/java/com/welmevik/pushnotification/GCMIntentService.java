/*
 * Handles push messages delivered through Google Cloud Messaging. onHandleIntent reads the message
 * type and extras. For a signed-in user whose network conditions allow traffic, it then opens the
 * splash screen, records a missed call, or posts a missed-call, video-call or chat notification,
 * chosen by the calltype extra. The notification helpers resolve a display name from the device
 * contacts and the app's contact store looked up by SIP ID, falling back to the raw sender string.
 * Several paths check SipService.getService() and suppress the sound, the notification or the
 * whole handling when a service instance exists. Both return paths of onHandleIntent call
 * GcmBroadcastReceiver.completeWakefulIntent to release the receiver's wake lock.
 */
package com.welmevik.pushnotification;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dralalin.dialer.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welmevik.contactslist.util.Utils;
import com.welmevik.dialer.Consts;
import com.welmevik.dialer.ContactDataSource;
import com.welmevik.dialer.ContactModel;
import com.welmevik.dialer.DBAdapter;
import com.welmevik.dialer.SipService;
import com.welmevik.newdesign.LogRetriever;
import com.welmevik.newdesign.Splashscreen;
import com.welmevik.newdesign.Tabbar;

public class GCMIntentService extends IntentService {

  /**
   * Shared by the missed-call, chat and video-call notifications, so each newly posted one
   * replaces whichever of them is currently shown.
   */
  public static final int NOTIFICATION_ID = 1;
  public static final String TAG = "GCMNotificationIntentService";
  
    /**
     * Column 0 is the photo URI on Honeycomb and later and the contact _ID before that; column 1
     * is the display name, which callers of fetchPhotoId read as element 1.
     */
    @SuppressLint("InlinedApi")
	public static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
        Utils.hasHoneycomb() ? Contacts.PHOTO_URI : Contacts._ID,
        Contacts.DISPLAY_NAME
    };
    
  /**
   * Reassigned from the system service inside each notification method before it is used.
   */
  private NotificationManager mNotificationManager;
  NotificationCompat.Builder builder;

  /**
   * IntentService uses this name for its worker thread; intents are handled one at a time off the
   * main thread.
   */
  public GCMIntentService() {
	super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Log.e(TAG,"Received Push Notification");
		
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type; message types
				 * that are not recognized are ignored.
				 */
				Log.i(TAG, "Received: " + extras.toString());
				// Send-error and deleted-message events reuse the missed-call notification with
				// the descriptive text passed as the sender, so when no contact matches that text
				// it is shown as is.
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					sendMissCallNotification("Send error: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					sendMissCallNotification("Deleted messages on server: "
										+ extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					
					// Each field defaults to an empty string, so a message without a calltype
					// matches none of the branches below and nothing is shown.
					String number = "";
					String badge = "";
					String calltype = "";
					String name = "";
					String body = "";

					if (intent.hasExtra("number")) {
						number = intent.getExtras().getString("number");
					}
					if (intent.hasExtra("badge")) {
						badge = intent.getExtras().getString("badge");
					}
					if (intent.hasExtra("calltype")) {
						calltype = intent.getExtras().getString("calltype");
					}
					if (intent.hasExtra("name")) {
						name = intent.getExtras().getString("name");
					}

					if (intent.hasExtra("body")) {
						body = intent.getExtras().getString("body");
					}

					// The message body is not written to this log, only number, calltype, name and
					// badge.
					LogRetriever.appendLog("*****************************************************************************");
					LogRetriever.appendLog("*****************************************************************************");
					LogRetriever.appendLog("Received Push Notification, and below is its details");
					LogRetriever.appendLog("*****************************************************************************");
					LogRetriever.appendLog("number = " + number);
					LogRetriever.appendLog("calltype = " + calltype);
					LogRetriever.appendLog("name = " + name);
					LogRetriever.appendLog("badge = " + badge);
					LogRetriever.appendLog("*****************************************************************************");
					LogRetriever.appendLog("*****************************************************************************");

					SharedPreferences mPreferences = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());

					// Both preferences default to false when never written, so nothing is handled
					// until the user has signed in.
					Boolean userSignedin = mPreferences.getBoolean("signin",false);

					Boolean dataAllowed = mPreferences.getBoolean("checkboxConnectionTypeAllowed",false);

					// Resulting rule: when the data preference is on, traffic is allowed
					// regardless of the mobile check because of the later unconditional
					// assignment; when it is off, only a connected or connecting Wi-Fi network
					// allows it. Example: preference off and Wi-Fi down gives false; preference on
					// and mobile down still gives true.
					Boolean trafficAllowed = false;
					if (dataAllowed) {
						if (isMobileDataUp()) {
							trafficAllowed = true;
						}
					}

					// Wi-Fi is enough when data traffic is not allowed
					if (!dataAllowed && isWiFiUp()) {
						trafficAllowed = true;
					}
					if (dataAllowed) {
						trafficAllowed = true;
					}

					if (userSignedin) {
						if (trafficAllowed) {
							// rc, vc and mc are matched case-sensitively, while im is matched
							// ignoring case.
							if (calltype.equals("rc")) {
								// Starting an activity from a service has no calling task, so
								// FLAG_ACTIVITY_NEW_TASK is required.
								Intent i1 = new Intent(getApplicationContext(),Splashscreen.class);
								i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i1);
							} else if (calltype.equals("vc")) {
								// When the SIP service is running this returns early, releasing
								// the wake lock here as the end of the method does.
								if (SipService.getService()!=null)
								{
								GcmBroadcastReceiver.completeWakefulIntent(intent);
								return;	
								}
								// Reached only with no SIP service instance: the video-call
								// notification is posted and the splash screen launched.
								sendVideoCallNotification(number);
								Intent i1 = new Intent(getApplicationContext(),Splashscreen.class);
								i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i1);
							}

							else if (calltype.equals("mc")) {
								// The missed call is written to the app's call log before the
								// notification, whose tap opens the call log view.
								addToCallLogInternal(number, Consts.CallType.MISSEDCALL);
								sendMissCallNotification(number);
								playBeep();
							}

							else if (calltype.equalsIgnoreCase("im")) {
								sendIMNotification(number, body);
							}
						}
					}
				}
			}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
  
  /**
   * Plays the default notification tone once; when SipService has an instance it only logs
   * instead.
   */
  private void playBeep() 
  {
	 if (SipService.getService() != null)
	 {
		 Log.d(TAG,"don't ring");
	 }
	 else
	 {
		 // Play the notification sound only while the SIP service isn't running.
		Uri notification =   RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		r.play();
	 }
  }

  /**
   * Resolves the caller's name in stages: device contacts by number first. Only when that yields
   * the default "Unknown", it queries the app's contact store by SIP ID and then the device
   * contacts by that contact's number. Otherwise it uses the raw from string. The notification
   * opens Tabbar with the SHOW_CALLLOG action.
   */
  @SuppressWarnings("deprecation")
private void sendMissCallNotification(String from) {

    mNotificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);
ContactModel cmodel=null;
String phoneName=getContactNameFromNumber(from);
    // The == compares references; it matches the "Unknown" literal that getContactNameFromNumber
    // returns when no contact matches, since Java interns identical string literals.
    if (phoneName=="Unknown")
    {
    // The data source is opened only for the single SIP ID query and closed straight after.
    ContactDataSource cD=new ContactDataSource(getApplicationContext());
	cD.open();
	 cmodel=cD.getContactBySipID(from);
	cD.close();
	String[] array=null;
	if (cmodel!=null)
	{
	    Log.d("Missed call", "phone number for incoming call "+ cmodel.getnumber());
	   
	    array=fetchPhotoId(cmodel.getnumber());
	}
    if (array!=null){ 
    	phoneName=array[1];
    	
    }
    
    else
    {
    	phoneName=from;
   
    }
    }
    Intent intent = new Intent(this, Tabbar.class);
    intent.setAction("com.welmevik.dialer.custom.intent.action.SHOW_CALLLOG");
    // Request code 0 with no flags, so a matching existing PendingIntent is returned unchanged.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
    NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
    .setSmallIcon(R.drawable.ic_launcher)
    .setContentTitle(getResources().getString(R.string.app_name))
    .setStyle(new NotificationCompat.BigTextStyle()
               .bigText(phoneName))
    .setContentText("You had a misscall from : " + phoneName)
    .setAutoCancel(true).setContentIntent(contentIntent);

    Notification notification = mBuilder.build();
    // FLAG_AUTO_CANCEL is also set on the built notification, alongside setAutoCancel, so a tap
    // dismisses it.
    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
    mNotificationManager.notify(NOTIFICATION_ID, notification);
}
  
  /**
   * Posts a chat notification titled with the sender's resolved name and showing the body, only
   * when SipService has no instance; otherwise nothing happens. The name comes from the app's
   * contact store by SIP ID and then the device contacts by that contact's number. The raw from
   * string is used when either step finds nothing.
   */
  @SuppressWarnings("deprecation")
private void sendIMNotification(String from, String bodyReceived) {
	  if (SipService.getService()==null)
	  {
	  ContactDataSource cD=new ContactDataSource(getApplicationContext());
		cD.open();
	ContactModel cmodel= cD.getContactBySipID(from);
	cD.close();
	String body="";
	// A null body becomes an empty string so the notification text is never null.
	if (bodyReceived!=null)
	{
		body=bodyReceived;
	}
	String[] array=null;
	if (cmodel!=null)
	{
	    Log.d("Chat", "phone number for chat "+ cmodel.getnumber());
	   
	    array=fetchPhotoId(cmodel.getnumber());
	}
    String phoneName;
    if (array!=null)
    {
    	phoneName=array[1];
    	
    }
    else
    {
    	phoneName=from;
    }

	 mNotificationManager = (NotificationManager)
		        this.getSystemService(Context.NOTIFICATION_SERVICE);
		 Intent intent = new Intent(this, Tabbar.class);
		    intent.setAction("com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD");
		    intent.putExtra("from", from);
		    // Request code 3 with FLAG_UPDATE_CURRENT; the video-call notification uses the same
		    // code, target and action, so a newer notification overwrites the stored from extra.
		    PendingIntent contentIntent = PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setContentTitle("" + phoneName)
		    .setStyle(new NotificationCompat.BigTextStyle()
		               .bigText(body))
		    .setContentText("" + body)
		    .setAutoCancel(true).setContentIntent(contentIntent);
		    // Re-checks the service before adding default alerts and the notification sound to the
		    // builder.
		    if (SipService.getService()==null)
		    {
		    	Log.d(TAG,"in backgorund ring");
		    	mBuilder.setDefaults(6);
		    	 Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    	 mBuilder.setSound(alarmSound);
		    }
		    Notification notification = mBuilder.build();
		    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		    mNotificationManager.notify(NOTIFICATION_ID, notification);
	  }
}

  
  /**
   * Same flow as the chat notification, but with fixed "Video call" text and the SHOW_CHATTHREAD
   * action carrying the caller in the from extra.
   */
  @SuppressWarnings("deprecation")
  private void sendVideoCallNotification(String from) {
  	  if (SipService.getService()==null)
  	  {
  	  ContactDataSource cD=new ContactDataSource(getApplicationContext());
  		cD.open();
  	ContactModel cmodel= cD.getContactBySipID(from);
  	cD.close();
	String[] array=null;
	if (cmodel!=null)
	{
	    Log.d("Chat", "phone number for chat "+ cmodel.getnumber());
	   
	    array=fetchPhotoId(cmodel.getnumber());
	}
    String phoneName;
    if (array!=null)
    {
    	phoneName=array[1];
    	
    }
    else
    {
    	phoneName=from;
    }

  	 mNotificationManager = (NotificationManager)
  		        this.getSystemService(Context.NOTIFICATION_SERVICE);
  		 Intent intent = new Intent(this, Tabbar.class);
  		    intent.setAction("com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD");
  		    intent.putExtra("from", from);
  		    PendingIntent contentIntent = PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  		    NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this)
  		    .setSmallIcon(R.drawable.ic_launcher)
  		    .setContentTitle("" + phoneName)
  		    .setStyle(new NotificationCompat.BigTextStyle()
  		               .bigText("Video call"))
  		    .setContentText("Video call")
  		    .setAutoCancel(true).setContentIntent(contentIntent);
  		    if (SipService.getService()==null)
  		    {
  		    	Log.d(TAG,"in backgorund ring");
  		    	mBuilder.setDefaults(6);
  		    	 Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
  		    	 mBuilder.setSound(alarmSound);
  		    }
  		    Notification notification = mBuilder.build();
  		    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
  		    mNotificationManager.notify(NOTIFICATION_ID, notification);
  	  }
  }
  
  /**
   * Writes one row through DBAdapter.insertCall: type 3 for missed calls, 2 for outgoing and 1
   * otherwise. The row also holds the resolved name, the device contact ID and the stored user
   * email, or "NULL" when none is saved.
   */
  private void addToCallLogInternal(String phoneNumber, Consts.CallType calltype) {
		
		int callLogType = 1;
		if (calltype == Consts.CallType.MISSEDCALL) {
			callLogType = 3;
		}if (calltype == Consts.CallType.OUTGOINGCALL) {
			callLogType = 2;
		}
		
		String phoneName = getContactNameFromNumber(phoneNumber);
		
		
		// A null name or an empty name becomes "Unknown"; a name equal to "Unknown" in any letter
		// case is kept as is.
		if (phoneName == null) {
			phoneName = "Unknown";
		} 
		
		else if (!phoneName
				.equalsIgnoreCase("Unknown"))
		{
			
			if(phoneName.equals("")){
				phoneName = "Unknown";
			}
				
		}	
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		String username = sp.getString("useremail", "NULL");

		
		DBAdapter db = new DBAdapter(this);
		db.open();
		// The duration is computed from two clock reads taken moments apart and divided by 1000,
		// so, for example, 3 ms elapsed gives 0 seconds.
		long currentCallTime = System.currentTimeMillis();
		db.insertCall(System.currentTimeMillis(), phoneName,
				phoneNumber, callLogType, 1,"",
						(System.currentTimeMillis() - currentCallTime) / 1000,
						getContactID(phoneNumber),username);
		db.close();
	}
  
  /**
   * Returns the _ID of the first device contact whose number matches, or "0" when nothing matches.
   * On an empty cursor moveToFirst fails, the getString call throws, and the empty catch keeps the
   * default.
   */
  String getContactID(String phoneNumber){
	    Uri uri=Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
	    Cursor	  cursor =getContentResolver().query(uri, new String[] {PhoneLookup._ID},null, null,null);
	    cursor.moveToFirst() ;
	    String[]  columnNames=cursor.getColumnNames();
	    String contactId="0";
	    try
	    {
	      contactId=cursor.getString(cursor.getColumnIndex(columnNames[0]));
	    }
	    catch(Exception e)
	    {
	    }
	    cursor.close();

	    return contactId;
	}

/**
 * *97 maps to "Voicemail" without querying. Otherwise the name is the first PhoneLookup match's
 * display name, or "Unknown" when the cursor is empty.
 */
public String getContactNameFromNumber(String number) {
		
		String phoneName = "Unknown";
		
		if (number.contentEquals("*97")) {
			phoneName = "Voicemail";
		}
		else
		{
		
		Cursor cursor;

		String[] projection = {
		    PhoneLookup.DISPLAY_NAME
		    };
		
		Uri  uri1= Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,	Uri.encode(number));

		   cursor = this.getContentResolver().query(uri1,
		                              projection,
		                              null,
		                              null,
		                              null);

		
		int val = cursor.getCount();
		cursor.moveToFirst();
		if (val > 0) {

			phoneName = cursor.getString(0);
			
		} 
		
		cursor.close();
		
		}
		return phoneName;
		
	}
  
  
  /**
   * Returns {photo URI or contact id, display name} for the first match in ascending display-name
   * order, or null when no contact matches. The cursor is closed on both paths.
   */
  String[] fetchPhotoId(String phoneNumber) {
      Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
              Uri.encode(phoneNumber));

      Cursor cursor = getContentResolver().query(uri, PHOTO_BITMAP_PROJECTION,
              null, null, Contacts.DISPLAY_NAME + " ASC");

      if (cursor.moveToFirst()) {
          // Photo URI (or contact id) and display name of the first match
         
          String[] photo = new String[] {cursor.getString(0),cursor.getString(1)};
          cursor.close();
          return photo;
      }
      cursor.close();

      return null;
  }
  
  /**
   * True while Wi-Fi is connected or still connecting.
   */
  public boolean isWiFiUp() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnectedOrConnecting();
	}

	/**
	 * Returns false when the connectivity service or the mobile network info is unavailable,
	 * rather than throwing.
	 */
	public boolean isMobileDataUp() {
		boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (info != null) {
				mobileDataEnabled = info.isConnectedOrConnecting();
			}

		}
		return mobileDataEnabled;
	}
  
  /**
   * Builds a notification with the older constructor and setLatestEventInfo, titled "Incoming
   * Call" and opening the splash screen. It posts under id 0, so it does not replace notifications
   * posted under NOTIFICATION_ID.
   */
  public void createNotification(Context context, String msg) {
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = new Notification(R.drawable.ic_launcher, "Message received", System.currentTimeMillis());
    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
    notification.defaults = notification.defaults | Notification.DEFAULT_LIGHTS;

    Intent notificationIntent = new Intent(context, Splashscreen.class);

    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
    notification.setLatestEventInfo(context, "Incoming Call", msg, pendingIntent);
    notificationManager.notify(0, notification);
 }
}
