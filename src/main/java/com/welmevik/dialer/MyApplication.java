/*
 * Application object for the dialer: it installs a crash handler and picks the softphone product
 * at startup, and holds helpers shared by activities and the SIP service. The static methods stop
 * the SIP service only when no call is running, and re-sync the SIP stack to the active network,
 * storing the last network type in default shared preferences. CallHTTP checks on the UI thread
 * whether a normal or voicemail call may go ahead. CallHTTPCommand sends an invite SMS request
 * over HTTPS and reports the result with a toast. A timer and a static flag track whether the app
 * went to background and whether an activity is visible.
 */
package com.welmevik.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dralalin.dialer.R;
import com.welmevik.ProductFactory.SoftPhone;
import com.welmevik.ProductFactory.SoftPhoneFactory;
import com.welmevik.newdesign.CustomExceptionHandler;
import com.welmevik.newdesign.Tabbar;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MyApplication extends Application{

	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	public boolean wasInBackground;
	/**
	 * Grace period in milliseconds between startActivityTransitionTimer and the moment
	 * wasInBackground is set.
	 */
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	/**
	 * Codes stored under the "previous_network" preference by resumeNetwork: 0 none, 1 Wi-Fi, 2
	 * mobile.
	 */
	public int PREVIOUS_NETWORK = 0;
	public int PREVIOUS_NETWORK_WIFI = 1;
	public int PREVIOUS_NETWORK_MOBILE = 2;
	public static boolean isSipStackInitialized;
	
	public static boolean uaCtrlInitializedVariable = true;
	
	public static boolean isSipServiceActive = false;
	public static boolean isContactSyncActive = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before product setup so that an uncaught exception on any thread, including
		// one thrown by the next line, reaches the custom handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		SoftPhoneFactory.getInstance().setCurrentProduct("DralaLin", this);
	}
	
	/**
	 * Each call makes a new Timer and task. If stopActivityTransitionTimer runs within 2000 ms,
	 * wasInBackground stays false; otherwise the task sets it to true on the timer's thread.
	 */
	public void startActivityTransitionTimer() {
	    this.mActivityTransitionTimer = new Timer();
	    this.mActivityTransitionTimerTask = new TimerTask() {
	        public void run() {
	            MyApplication.this.wasInBackground = true;                              
	        }
	    };
	    this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, 
	                                      MAX_ACTIVITY_TRANSITION_TIME_MS);
	}
	
	/**
	 * Null checks allow this to run before any start call. The flag is reset even if the task
	 * already fired.
	 */
	public void stopActivityTransitionTimer() {
	    if (this.mActivityTransitionTimerTask != null) {
	        this.mActivityTransitionTimerTask.cancel();
	    }

	    if (this.mActivityTransitionTimer != null) {
	        this.mActivityTransitionTimer.cancel();
	    }

	    this.wasInBackground = false;
	}
	
	/* Start : Network Checking Handling for AP function */
	public static int stopSipService()
	{
		// Returns 1 only when the service exists, the call state is idle and no video call is
		// active; otherwise it returns 0 and leaves the service running.
		Consts.CallState uaState;
		int retval = 0;
		
		if(SipService.getService() != null)
		{
			
				
			try
			{
				uaState = SipService.getService().uaCtrl.getCallstate();
			}
			catch(Exception ex)
			{
				// If the call state cannot be read, the stack is treated as idle, so the service
				// can still be stopped.
				uaState = Consts.CallState.UA_STATE_IDLE;
			}
Log.e ("App", "stopSipService - state"+ uaState);			
			if(uaState == Consts.CallState.UA_STATE_IDLE && SipService.getService().getVideoCallStatus() == false)
			{
Log.e ("App", "stopSipService - before");					
				SipService.getService().stopSipService();
				retval = 1;
			}
		}
		return retval;
	}
	
	public static void resumeNetwork() {
		
		if(SipService.getService() != null)
		{
			// Uses the running service's context, so nothing happens until SipService.getService()
			// is non-null.
			Context context = SipService.getService().getContext();
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Counts as connected only when an active network exists and reports isConnected;
			// otherwise the else branch marks the stack offline.
			boolean connected = networkInfo != null ? networkInfo.isConnected() : false;
			
			if(networkInfo != null && connected)
			{
				int previousNetwork = shp.getInt("previous_network", 0);
				
				// Reconfigure the stack only when the network type changed
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					// Example: stored value 2 (mobile) and the device is now on Wi-Fi. The code
					// stores 1 and reconfigures the stack for Wi-Fi. If Wi-Fi is seen again, only
					// init2 runs.
					if(previousNetwork != 1)
					{
						shp.edit().putInt("previous_network", 1).commit();				
						SipService.getService().updateSipStackWithNetworkConfig(connected, networkInfo.getType());
					}
					else
						SipService.getService().init2();
				}
				else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					if(previousNetwork != 2)
					{
						shp.edit().putInt("previous_network", 2).commit();
						SipService.getService().updateSipStackWithNetworkConfig(connected, networkInfo.getType());
					}
					else
						SipService.getService().init2();
				}
			}
			else
			{	
				// Resetting to 0 makes the next connection of either type count as a change and
				// trigger a full stack update.
				SipService.getService().updateSipStackWithNetworkConfig(false, 0);
				shp.edit().putInt("previous_network", 0).commit();
			}
		}
	}
	/* End: Network Checking Handling for AP Function */

	private static boolean activityVisible;

	/**
	 * One process-wide flag that reflects only the last call to activityResumed or activityPaused,
	 * so when two activities hand over, the order of their calls decides the value.
	 */
	public static boolean isActivityVisible() {
	    return activityVisible;
	}

	public static void activityResumed() {
	    activityVisible = true;
	}

	public static void activityPaused() {
	    activityVisible = false;
	}
	
	/**
	 * Returns true when connected. When offline it also shows an alert built on mContext, so
	 * mContext must be able to show a dialog.
	 */
	public static boolean isOnline(final Context mContext) {
	    ConnectivityManager cm =
	        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    new AlertDialog.Builder(mContext)
        .setTitle(mContext.getString(R.string.no_internet_connection_title))
        .setMessage(mContext.getString(R.string.no_internet_connection_message))
        .setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				
			}
		})
			.create().show(); 
		
	    return false;
	}
    
    /**
     * Runs its checks in onPreExecute on the UI thread and uses doInBackground only to pass a 1 or
     * 0 result to onPostExecute. There, CALL_TYPE "0" (NORMAL) dials NUMBER and "1" (VOICEMAIL)
     * dials voicemail.
     */
    public static class CallHTTP extends AsyncTask<String, Void, Integer> {
    	
    	private String CALL_TYPE = "0";
    	private String NUMBER = "0";
		private String NORMAL = "0";
	    private String VOICEMAIL = "1";
	    /**
	     * Cleared in onCancelled. A cancelled task gets onCancelled instead of onPostExecute, so
	     * no dial or no-service alert follows a cancel.
	     */
	    private volatile boolean running = true;
	    private volatile boolean skipHTTP = false;

	    Activity activity;
	    Dialog pd;
	    
	    
		public CallHTTP(String calltype, String number, Activity act) {
			
            CALL_TYPE = calltype;
            NUMBER = number;
            activity = act;
            // A plain Dialog that is never shown gives pd a non-null value, so the isShowing check
            // in onPostExecute works even when no progress dialog was opened.
            pd = new Dialog(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute() ;
			
			TelephonyManager tManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			int state = tManager.getCallState();
			
			 // A cellular call that is ringing or active blocks the attempt: the task is cancelled
			 // and the user gets an alert.
			 if (state != TelephonyManager.CALL_STATE_IDLE) {
				 
		    	 this.cancel(true);
		    	 
		    	    new AlertDialog.Builder(activity)
		    	    .setTitle(activity.getString(R.string.call_in_progress))
		            .setMessage(activity.getString(R.string.call_in_progress_msg))
		            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.create().show();  
		    	   
		    }
		    else 
		    {
				
				// Missing preferences fall back to "NULL", and the license type falls back to
				// "Both", which takes the PIN path.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SipService.getService().getContext());
				String AccessNo = sp.getString("AccessNumber", "NULL");
				String Key = sp.getString("ANIPassCode", "NULL");
				String AllowAccess = sp.getString("AllowAccessNumber", "NULL");
				String CallType = sp.getString("CallLicenseTypeLocal", "Both");
				
				// Check if user has PIN CODE or PINLESS
				if(CallType.equalsIgnoreCase("Pinless"))
				{
					skipHTTP = true;
				}
				else // User is now either BOTH OR PIN
				{
					// When offline, only a "Both" license with an access number longer than two
					// characters and AllowAccessNumber "1" goes ahead without further checks.
					if(SipService.getService().isOnline() == false)
					{
						if(CallType.equalsIgnoreCase("Both") ||CallType.equalsIgnoreCase("Pinless"))
						{
							// Offline, but an allowed access number can still be used
							if((AccessNo.length()>2)&&(AllowAccess.equalsIgnoreCase("1")))
							{
								skipHTTP = true;
							}
						}
					}
					else 
					{
						// When online and registered, the call goes ahead at once. When not
						// registered, isOnline runs a second check and may show its own alert and
						// cancel. Otherwise a progress dialog replaces pd until onPostExecute
						// closes it.
						boolean reg = SipService.getService().isRegistered();
						if(reg)	
							skipHTTP = true;
						else 
							if(!MyApplication.isOnline(activity))
								this.cancel(true);
						else	
							// Online but not registered yet
							pd = ProgressDialog.show(activity, activity.getString(R.string.please_wait), activity.getString(R.string.connecting));
					}
				}
	    	
		    }
			
		}
		@Override
		protected void onPostExecute(Integer result) {
			
			super.onPostExecute(result);
		
			if (pd.isShowing())
				pd.dismiss();
			
			// A result of 1 with a CALL_TYPE other than "0" or "1" does nothing. A result other
			// than 1 shows the no-service alert.
			if (result == 1) {
				if (CALL_TYPE.equals(NORMAL)) {
					
					SipService.ServiceInstance.getService().ConditionCheckDialOut(NUMBER, activity);
					
				}
				else if (CALL_TYPE.equals(VOICEMAIL)) {
					
					SipService.ServiceInstance.getService().dialVMNumber();
				}
			}
			else {
	    		new AlertDialog.Builder(activity)
	    		.setTitle(activity.getString(R.string.no_service_title))
	            .setMessage(activity.getString(R.string.no_service_message))
	            .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
					
					}
				})
					.create().show();  
			}
			
		}
		
		@Override
		protected void onCancelled() {
			running = false;
		}

		@Override
		protected Integer doInBackground(String... callType) {

			// Returns 1 when a precheck allowed the call, or while the task has not been
			// cancelled. It returns 0 only after onCancelled has cleared running.
			if (skipHTTP) {
				return 1;
			}
			
			if (running) {
				
				return 1;
				
			}
			
			return 0;
		}
 
    }
	
    /**
     * Sends the invite in doInBackground. Only commandresult, not the returned Integer, decides
     * which toast onPostExecute shows.
     */
    public static class CallHTTPCommand extends AsyncTask<String, Void, Integer> {
    	
    	private String NUMBER = "0";
    	boolean commandresult = false;
    	private String MESSAGE = "";

	    Activity activity;

		public CallHTTPCommand(String number,String message, Activity act) {
			
            NUMBER = number;
            activity = act;
            commandresult = false;
            MESSAGE = message;
		}
		
    	/**
    	 * Returns null if the entity content cannot be read. Parsing a null source then throws
    	 * into sendInviteSms's catch, which returns 0.
    	 */
    	private InputSource retrieveInputStream(HttpEntity httpEntity) {
    		InputSource insrc = null;
    		try {
            	insrc = new InputSource(httpEntity.getContent());
    		}
    		catch (Exception error) {
    		}
    		return insrc;
    	}

    	/**
    	 * Builds a new client on the given client's connection manager and parameters, with https
    	 * on port 443 served by MySSLSocketFactory. Any exception yields null, and the later
    	 * execute call then fails into the catch-all.
    	 */
    	private HttpClient sslClient(HttpClient client) {
    			DefaultHttpClient endResult = null;
    			try {
    		        // The platform's trusted certificates, and the factory's own hostname check
    		        SSLContext ctx = SSLContext.getInstance("TLS");
    		        // Null key and trust managers plus a null random source make the context use
    		        // the platform defaults.
    		        ctx.init(null, null, null);
    		        SSLSocketFactory ssf = new MySSLSocketFactory(ctx);

    			// Register the SSL factory for https on the client's connection manager
    			ClientConnectionManager ccm = client.getConnectionManager();
    			SchemeRegistry sr = ccm.getSchemeRegistry();
    			sr.register(new Scheme("https", ssf, 443));
    			endResult  = new DefaultHttpClient(ccm, client.getParams());

    			} catch (Exception e) {
    			}
    			return endResult;
    			} 
		
		@Override
		protected Integer doInBackground(String... number) {
			
			return sendInviteSms();
		}
		
	    /**
	     * Returns 0 on any Throwable or a "Fail" reply, otherwise 1. With an empty security token
	     * no request is sent and 1 is returned, but commandresult stays false, so the failure
	     * toast is shown.
	     */
	    final Integer sendInviteSms() {
	    	
			SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(activity);
	    	SoftPhone softphoneProduct = SoftPhoneFactory.getInstance().getCurrentProduct();
	    	String IP = softphoneProduct.productIP();

			try
			{
				String securityToken = "";
				HttpClient client = new DefaultHttpClient();
				client = sslClient(client);
				securityToken = shp.getString("APISecurityToken", "");
				// Logs only whether the token exists, never its value.
				Log.w("ContatDetails", "APISecurityToken "+(securityToken.length() > 0 ? "present" : "missing"));
				
				
				String messageTemplate = MESSAGE;
				String messageEncoded = URLEncoder.encode(messageTemplate, "utf-8");
				if(!securityToken.isEmpty())
				{

					String urlTemplateCommand ="https://"+IP+"/SoftSwitch/WCF/CustomerAccountService.svc/SendInviteSMS";
					// Example: NUMBER "+46 70-123" loses the plus, then its separators, and is
					// sent as "4670123" after URL encoding.
					urlTemplateCommand = urlTemplateCommand + "?PhoneNumber=" + URLEncoder.encode(PhoneNumberUtils.stripSeparators(NUMBER.replace("+", "")), "utf-8");
					urlTemplateCommand = urlTemplateCommand + "&Message=" + messageEncoded;
					urlTemplateCommand = urlTemplateCommand + "&SecurityToken=" + securityToken; 
					
					// The token is masked with "***" before logging.
					Log.w("ContatDetails class URL = ", urlTemplateCommand.replace(securityToken, "***"));
					
					HttpGet httpGetTemplateCommand = new HttpGet(urlTemplateCommand);
					HttpResponse responseTemplateCommand = client.execute(httpGetTemplateCommand);
					HttpEntity responseTemplateCommandEntity = responseTemplateCommand.getEntity();
					SAXParserFactory spfTemplateCommand = SAXParserFactory.newInstance();
					SAXParser spTemplateCommand = spfTemplateCommand.newSAXParser();
					XMLReader xrTemplateCommand = spTemplateCommand.getXMLReader();
					APIParser myTemplateCommandHandler = new APIParser();
					xrTemplateCommand.setContentHandler(myTemplateCommandHandler);
					xrTemplateCommand.parse(retrieveInputStream(responseTemplateCommandEntity));
					client.getConnectionManager().shutdown();

					// Any parsed value other than "Fail", including null, counts as success and
					// sets commandresult.
					if(!"Fail".equals(myTemplateCommandHandler.getData()))
					{
						Log.w("ContatDetails", myTemplateCommandHandler.getData());
						commandresult = true;
					}
					else
					{
						return 0;
					}
				
				}
			}
			catch(Throwable t)
			{
				Log.w("ContatDetails class", "parser failed");
				return 0;
			}
			
			return 1;
	    }
	    
		@Override
		protected void onPostExecute(Integer result) {
			
			super.onPostExecute(result);

			if(commandresult)
			{
				// onPostExecute already runs on the UI thread, so runOnUiThread runs these steps
				// at once.
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	Toast.makeText(SipService.getService().getContext(), "Invite has been sent", Toast.LENGTH_LONG).show();
				    	// Assumes the launching activity is a FragmentActivity. After the invite
				    	// succeeds it pops the current fragment and hides the tab bar.
				    	FragmentActivity faActivity  = (FragmentActivity)activity;
						faActivity.getSupportFragmentManager().popBackStack();
						Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
				    }
	    		});
			}
			else
			{
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	Toast.makeText(SipService.getService().getContext(), "Fail to send invite", Toast.LENGTH_LONG).show();
				    }
	    		});
			}
		}
    }
}
