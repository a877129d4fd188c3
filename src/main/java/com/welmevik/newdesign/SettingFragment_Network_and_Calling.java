/*
 * Builds the network and calling settings screen from stored preferences and writes each toggle
 * back to the default SharedPreferences. initLayout, run from onCreateView, finds the views and
 * decides which options show. onActivityCreated then sets the saved checkbox states before it
 * attaches listeners. The do-not-disturb toggle is sent to the product's softswitch by the
 * changeDND task, which keeps the preference only when the request succeeds and otherwise flips
 * the box back. The send-log button runs sendLOGFILE, which reads the current log and hands the
 * file to a share chooser. Both tasks use the dialog field as their progress dialog.
 */
package com.welmevik.newdesign;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralalin.dialer.R;
import com.welmevik.ProductFactory.SoftPhone;
import com.welmevik.ProductFactory.SoftPhoneFactory;
import com.welmevik.dialer.MyApplication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingFragment_Network_and_Calling extends Fragment implements View.OnClickListener, CheckBox.OnCheckedChangeListener{

	RelativeLayout codecOptionsRelative;
	Fragment myFragment;
	Button leftHeaderButton, rightHeaderButton;
	ImageButton leftHeaderImageButton, rightHeaderImageButton;
	TextView text_codec_selection,callingOptionTextView;
	Button buttonCodecOptions, buttonCallingOptions,sendLog;
	SharedPreferences sp;
	/**
	 * Starts as a plain Dialog that is never shown, so the tasks' isShowing checks have an object
	 * to call on the first run. Each task's onPreExecute replaces it with a ProgressDialog.
	 */
	Dialog dialog;
	CheckBox checkboxConnectionTypeAllowed, checkboxBackgroundAllowed, checkboxDebug, dndCheckBox;
	LinearLayout logLinear;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout llLayout = (LinearLayout) inflater.inflate(R.layout.new_fragment_setting_networkandcalling, container, false);
		initLayout(llLayout);
		return llLayout;
	}

	private void initLayout(LinearLayout llLayout) {
		
		TextView custom_title = (TextView)llLayout.findViewById(R.id.custom_title); 
		custom_title.setText(getString(R.string.network_and_calling));
		
		sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The type stored as CallLicenseType defaults to Both, and a saved CallLicenseTypeLocal
		// overrides it for display only. For example, CallLicenseType "Both" with no local value
		// shows "Both".
		String LicenseType = sp.getString("CallLicenseType", "Both");
		String LicenseTypeLocal = sp.getString("CallLicenseTypeLocal", LicenseType);
		
		callingOptionTextView = (TextView)llLayout.findViewById(R.id.callingOptionTextView);
		callingOptionTextView.setText(LicenseTypeLocal);
		
		text_codec_selection = (TextView)llLayout.findViewById(R.id.text_codec_selection);
		
		buttonCallingOptions = (Button)llLayout.findViewById(R.id.buttonCallingOptions);
		
		// Only a Both license lets the user open the calling-options screen. Any other type leaves
		// the button without a listener, so taps do nothing.
		if(LicenseType.equalsIgnoreCase("Both"))
		{
			buttonCallingOptions.setOnClickListener(this);
		}
		
		codecOptionsRelative = (RelativeLayout) llLayout.findViewById(R.id.codecOptionsRelative);
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		//G729 options are shown only when the codec is both purchased and allowed ("1")
		boolean g729purchasestatus=(mPreferences.getString("G729_Licenses","0").equals("1")) ? true : false;
		boolean allowg729=(mPreferences.getString("AllowG729","0").equals("1")) ? true : false;
		boolean shouldAllowG729 = (g729purchasestatus&&allowg729)? true : false;
		if (shouldAllowG729) {
			codecOptionsRelative.setVisibility(View.VISIBLE);
			// buttonCodecOptions is looked up only here, so it stays null when the G729 row is
			// hidden. onClick compares view ids only, so it never reads this field.
			buttonCodecOptions = (Button)llLayout.findViewById(R.id.buttonCodecOptions);
			buttonCodecOptions.setOnClickListener(this);
		} else {
			codecOptionsRelative.setVisibility(View.GONE);
			text_codec_selection.setVisibility(View.GONE);
		}

		leftHeaderImageButton = (ImageButton) llLayout.findViewById(R.id.leftHeaderImageButton);
		leftHeaderImageButton.setVisibility(View.VISIBLE);

		leftHeaderImageButton.setOnClickListener(this);
		
		checkboxConnectionTypeAllowed = (CheckBox)llLayout.findViewById(R.id.checkboxConnectionTypeAllowed);
		checkboxBackgroundAllowed = (CheckBox)llLayout.findViewById(R.id.checkboxBackgroundAllowed);
		dndCheckBox = (CheckBox)llLayout.findViewById(R.id.dndCheckBox);
		checkboxDebug = (CheckBox)llLayout.findViewById(R.id.checkboxDebug);
		dialog = new Dialog(getActivity());
		logLinear=(LinearLayout)llLayout.findViewById(R.id.logLinear);
		sendLog=(Button)llLayout.findViewById(R.id.sendLog);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Tabbar's tab strip stays hidden while this screen is open, and the header back button in
		// onClick shows it again.
		Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
		
		//Log state should be kept always enabled
		checkboxDebug.setVisibility(View.GONE); //hide the default debug check
		// Because enableLogging is written as true just before it is read, the branch below always
		// makes sendLog visible.
		sp.edit().putBoolean("enableLogging", true).commit();
		
		boolean connectionAllowed = sp.getBoolean("checkboxConnectionTypeAllowed", false);
		boolean backgroundAllowed = sp.getBoolean("checkboxBackgroundAllowed", false);
		boolean dnd = sp.getBoolean("DND", false);
		boolean enableLogging = sp.getBoolean("enableLogging", false);
		boolean logLock=sp.getBoolean("LOGLOCK", false);
		
		if (connectionAllowed) 
			checkboxConnectionTypeAllowed.setChecked(true);
		if (backgroundAllowed) 
			checkboxBackgroundAllowed.setChecked(true);
		if (dnd)
			dndCheckBox.setChecked(true);
		if (enableLogging) {
			checkboxDebug.setChecked(true);
			sendLog.setVisibility(View.VISIBLE);
		}else{
			sendLog.setVisibility(View.GONE);
		}
		// LOGLOCK can only show the log row here. A false value leaves the row at the visibility
		// the layout gives it.
		if(logLock)
		{
			logLinear.setVisibility(View.VISIBLE);
		}
		
		// Listeners are attached only after the states above are set, so restoring saved values
		// neither writes preferences nor starts a DND request.
		checkboxConnectionTypeAllowed.setOnCheckedChangeListener(this);
		checkboxBackgroundAllowed.setOnCheckedChangeListener(this);
		dndCheckBox.setOnCheckedChangeListener(this);
		checkboxDebug.setOnCheckedChangeListener(this);
		sendLog.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftHeaderImageButton) {
			// The back stack is popped first, and the tab strip hidden in onActivityCreated is
			// then made visible again.
			getActivity().getSupportFragmentManager().popBackStack();
			Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		} 
		else if(v.getId() == R.id.buttonCallingOptions)
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The four animations are for enter, exit, pop-enter and pop-exit, so going back plays
			// the reverse slide.
			ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right); 
			// replace with addToBackStack lets the back button's popBackStack return to this
			// screen. The tag names the new fragment in the manager.
			ft.replace(R.id.realtabcontent, new SettingFragment_Calling_Options(), "NetAndCallOptionsSelections");
			ft.addToBackStack(null);
			ft.commit();
		}
		else if (v.getId() == R.id.buttonCodecOptions) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right); 
			ft.replace(R.id.realtabcontent, new SettingFragment_Codec(), "SettingFragment_Codec");
			ft.addToBackStack(null);
			ft.commit();
		}
		else if(v.getId()==R.id.sendLog)
		{
			sendLOGFILE sendLOG = new sendLOGFILE();
			// On API 11 and up the task runs on the thread pool, so it does not wait behind other
			// AsyncTasks in the serial queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				
				sendLOG.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else { 
				sendLOG.execute();
			}
		
		}
	}

	@Override 
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor editor = sp.edit();
		if (buttonView.getId() == R.id.checkboxBackgroundAllowed) {
			if (isChecked) {
				editor.putBoolean("checkboxBackgroundAllowed", true).commit();	
			} else {
				editor.putBoolean("checkboxBackgroundAllowed", false).commit();
			} 
		} else if (buttonView.getId() == R.id.checkboxConnectionTypeAllowed) {
			if (isChecked) {
				editor.putBoolean("checkboxConnectionTypeAllowed", true).commit();		
			} else {
				editor.putBoolean("checkboxConnectionTypeAllowed", false).commit();
			} 
			// The new value is committed before MyApplication.resumeNetwork is called.
			MyApplication.resumeNetwork();
		} else if (buttonView.getId() == R.id.dndCheckBox) {
			// DND is not saved here. The request runs first, and changeDND's onPostExecute writes
			// the preference only on success. When offline, the flip is undone at once, with no
			// request and no message.
			if(MyApplication.isOnline(getActivity())){
				changeDND changednd = new changeDND();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					changednd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else { 
					changednd.execute();
				}
			}else {
				// The listener is off while the flip is undone, so undoing it does not come back here.
				dndCheckBox.setOnCheckedChangeListener(null);
				if(dndCheckBox.isChecked()){
					dndCheckBox.setChecked(false);
				}else{
					dndCheckBox.setChecked(true);
				}
				dndCheckBox.setOnCheckedChangeListener(this);
			}
			
		} else if (buttonView.getId() == R.id.checkboxDebug) {
			if (checkboxDebug.isChecked()) {
				editor.putBoolean("enableLogging", true).commit();
				sendLog.setVisibility(View.VISIBLE);
			} else {
				editor.putBoolean("enableLogging", false).commit();
				sendLog.setVisibility(View.GONE);
				// Turning logging off also calls LogRetriever.deleteFile.
				LogRetriever.deleteFile(); 
			}
		}
	}
	/**
	 * Sends the DND box's current state to the server off the main thread, then saves or reverts
	 * it on the main thread.
	 */
	public class changeDND extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new progress dialog is created only when none is showing. Otherwise the one
			// already open is reused, and the first onPostExecute dismisses it.
			if(!dialog.isShowing()){
				dialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.changing_setting));
			}
			
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// changeDNDFunction returns only SUCCESS or ERROR, so exactly one of these branches
			// runs.
			if(result.equals("SUCCESS")){
				Toast.makeText(getActivity(), getString(R.string.settings_saved), Toast.LENGTH_LONG).show();

				SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The box's state at the time the reply arrives is what gets saved as DND.
				if(dndCheckBox.isChecked()){
					mPreferences.edit().putBoolean("DND", true).commit();
				}else{
					mPreferences.edit().putBoolean("DND", false).commit();
				}

			}else if(result.equals("ERROR")){
				// A failed request reverts the checkbox, with the listener off so no second request starts.
				dndCheckBox.setOnCheckedChangeListener(null);
				if(dndCheckBox.isChecked()){
					dndCheckBox.setChecked(false);
				}else{
					dndCheckBox.setChecked(true);
				}
				dndCheckBox.setOnCheckedChangeListener(SettingFragment_Network_and_Calling.this);
				// The alert has a single OK button that just closes it.
				new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.no_service_title)).
				setMessage(getActivity().getString(R.string.no_service_message)).
				setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			return changeDNDFunction();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public String changeDNDFunction(){
		String result="";
		String TAG="DND";
		
		SoftPhone softphoneProduct = SoftPhoneFactory.getInstance().getCurrentProduct();
		String Domain = softphoneProduct.productDomain();
		
		String dnd="0";
		if(dndCheckBox.isChecked()){
			dnd="1"; 
		}
		// A missing AuthId is concatenated into the URL as the text null.
		String sipID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("AuthId", null);
		String Url = "https://"+Domain+"/SoftswitchExample/WCF/CustomerAccountService.svc/SetDoNotDisturbMode";
		Url=Url+"?sipUsername="+sipID;
		Url=Url+"&mode="+dnd;
		try
		{
			HttpClient httpClient = new DefaultHttpClient(); 
			httpClient = sslClient(httpClient);
			HttpGet httpget = new HttpGet(Url);
			HttpResponse response = httpClient.execute(httpget);
			Log.v(TAG, response.getStatusLine().toString());
			response.getEntity();
			Log.v(TAG, "Set response to responseEntity");
			// The status line has already been received, so reading its code after the connection
			// manager is shut down still works.
			httpClient.getConnectionManager().shutdown();
			// Only an OK answer means the softswitch took the change.
			result = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? "SUCCESS" : "ERROR";
		} catch (Throwable e)
		{
			// Any failure ends as ERROR, including a null client returned by sslClient, which
			// fails at execute.
			e.printStackTrace();
			Log.v("CLT", e.toString() + "-->exception" + e.fillInStackTrace());
			result="ERROR";
		}
		
		return result;
	}
	
	/**
	 * Registers https on port 443 with the standard SSLSocketFactory in the given client's scheme
	 * registry. It then builds a new DefaultHttpClient on the same connection manager and params.
	 * Any exception makes it return null.
	 */
	private HttpClient sslClient(HttpClient client) {
		DefaultHttpClient ret = null;
		try {
			//Use the platform's certificate and hostname verification
			SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
			ClientConnectionManager ccm = client.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", ssf, 443));
			ret = new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception ex) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Reads the current process log off the main thread and offers the resulting file path to a
	 * send chooser, or shows an error alert.
	 */
	public class sendLOGFILE extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!dialog.isShowing()){
				dialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), "Generating LOG file.");
			}
			
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// A null result from a thrown exception, or an empty path, both show the same error
			// alert.
			if(result==null||result.equals("")){
				new AlertDialog.Builder(getActivity()).setTitle("Error").
				setMessage("Something went wrong. Please try later.").
				setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}else{
				Uri U = Uri.parse("file://" + result);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_STREAM, U);
				i.putExtra(Intent.EXTRA_SUBJECT, "Log File");
				// The chooser lists the apps that accept ACTION_SEND with text/plain, with the log
				// attached as EXTRA_STREAM.
				startActivity(Intent.createChooser(i, "Email:"));
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			String result=null;

			try
			{
				LogRetriever lR = new LogRetriever();

				result = lR.getCurrentProcessLog();

			} catch (Exception e)
			{
				//a failed log read leaves the result null and shows the error dialog
			}
			return result;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Hides any soft keyboard each time this screen resumes, using this fragment's window
		// token.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
	}
}
