/*
 * Handles sign-in for the current product. Non-STANDARD products hand the screen to an embedded
 * configuration fragment. STANDARD products run a validated e-mail and password through LoginTask,
 * which queries the softswitch over HTTPS and parses the XML reply. On a successful result the
 * account values are saved to the default shared preferences, and register() starts SipService. It
 * waits for the registration broadcast before opening Tabbar. A progress dialog spans the whole
 * chain and is closed either by an alert or by a successful registration.
 */
package com.welmevik.newdesign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.ProductFactory.SoftPhone;
import com.welmevik.ProductFactory.SoftPhoneFactory;
import com.welmevik.dialer.LoginParser;
import com.welmevik.dialer.ParsedLoginDataSet;
import com.welmevik.dialer.SipService;
import com.welmevik.dialer.Utility;
import com.welmevik.independent.Configuration_Independent;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Sign-in screen. A STANDARD product signs in with e-mail and password through the softswitch's
 * Login method; other products enter their account in Configuration_Independent.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";

	private EditText email;
	private EditText password;
	private ProgressDialog pd;
	/**
	 * Non-null only while register() waits for SipService's broadcast. Both onDestroy and the
	 * receiver itself null it after unregistering, so it is never unregistered twice.
	 */
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		SoftPhone product = SoftPhoneFactory.getInstance().getCurrentProduct();
		// Non-STANDARD products return early, so the form fields stay null and no click listeners
		// are set. The fragment is added only on a first create, because on re-creation the
		// fragment manager restores it.
		if (!product.getLoginType().equals("STANDARD")) {
			findViewById(R.id.loginForm).setVisibility(View.GONE);
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.loginContent, new Configuration_Independent()).commit();
			}
			return;
		}
		((TextView) findViewById(R.id.custom_title)).setText(getString(R.string.log_in));
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.loginPassword);
		findViewById(R.id.loginButton).setOnClickListener(this);
		findViewById(R.id.signUpButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.signUpButton) {
			startActivity(new Intent(this, SignUp.class));
			finish();
		} else if (v.getId() == R.id.loginButton) {
			// Input is trimmed, so a field of only spaces counts as empty and gets the error.
			String mail = email.getText().toString().trim();
			String pass = password.getText().toString().trim();
			if (mail.length() == 0) {
				email.setError("Empty");
				email.requestFocus();
			} else if (pass.length() == 0) {
				password.setError("Empty");
				password.requestFocus();
			} else {
				// The dialog stays up until alert() or the registration receiver dismisses it.
				pd = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.connecting));
				new LoginTask(mail, pass).execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	private void alert(String message) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.log_in)).setMessage(message)
				.setPositiveButton(getString(R.string.ok), null).create().show();
	}

	/** Asks the softswitch's Login method and parses its answer; null when it cannot be reached. */
	private class LoginTask extends AsyncTask<Void, Void, ParsedLoginDataSet> {
		private final String mail;
		private final String pass;
		private final String token;

		LoginTask(String mail, String pass) {
			this.mail = mail;
			this.pass = pass;
			// The token is built once. It goes into the request URL and, after a successful login,
			// is stored as APISecurityToken.
			token = Utility.GetSecurityToken(mail, pass, getString(R.string.api_key));
		}

		@Override
		protected ParsedLoginDataSet doInBackground(Void... params) {
			try {
				String ip = SoftPhoneFactory.getInstance().getCurrentProduct().productIP();
				// Both query values are URL-encoded as UTF-8, so a '+' or '@' in the e-mail
				// reaches the server as %2B or %40.
				URLConnection connection = new URL("https://" + ip + "/SoftSwitch/WCF/CustomerAccountService.svc/Login?Email="
						+ URLEncoder.encode(mail, "utf-8") + "&SecurityToken=" + URLEncoder.encode(token, "utf-8")).openConnection();
				// An unreachable host throws after 30 seconds. The catch turns that into null and
				// the no-service alert.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// LoginParser matches local names, so the reader must be namespace-aware.
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				LoginParser parser = new LoginParser();
				reader.setContentHandler(parser);
				InputStream in = connection.getInputStream();
				reader.parse(new InputSource(in));
				in.close();
				// A reply the parser reads without error still returns a data set, even if it
				// lacks fields. Only thrown errors give null.
				return parser.getParsedLoginData();
			} catch (Exception e) {
				Log.e(TAG, "Login failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ParsedLoginDataSet data) {
			if (data == null) {
				alert(getString(R.string.no_service_message));
			} else if (!"Success".equalsIgnoreCase(data.getResult())) {
				alert(data.getResult());
			} else {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
				editor.putString("SipId", data.getSipUserName());
				// AuthId is stored with the same SIP user name as SipId.
				editor.putString("AuthId", data.getSipUserName());
				editor.putString("Password", data.getSipPassword());
				editor.putString("ServerIP", data.getProxyIpServer());
				editor.putString("RemotePort", data.getRemotePort());
				editor.putString("AccessNumber", data.getAccessNumber());
				editor.putString("ANIPassCode", data.getExtractedPasscode());
				editor.putString("AllowAccessNumber", data.getAllowAccessNumber());
				editor.putString("CallLicenseType", data.getCallLicenseType());
				editor.putString("AllowDralaLinVideo", data.getAllowDralaLinVideo());
				editor.putString("AllowG729", data.getAllowG729());
				editor.putString("G729_Licenses", data.getG729_Licenses());
				editor.putString("useremail", mail);
				editor.putString("APISecurityToken", token);
				editor.putBoolean("signin", true);
				// commit() writes synchronously, so the values are on disk before register()
				// starts SipService.
				editor.commit();
				register();
			}
		}
	}

	/** Starts SipService and opens the tabs once it reports the account registered. */
	private void register() {
		// The receiver is created and registered before startService, so the service's broadcast
		// cannot arrive unheard.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself on the first broadcast, whatever its status.
				// Clearing the field stops onDestroy from unregistering it a second time.
				unregisterReceiver(this);
				receiver = null;
				if ("Registered".equalsIgnoreCase(intent.getStringExtra("RegStatus"))) {
					pd.dismiss();
					PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putBoolean("signinpref", true).commit();
					Intent tabs = new Intent(LoginActivity.this, Tabbar.class);
					// A number passed to this screen is forwarded, so Tabbar can dial it once
					// registered.
					if (getIntent().hasExtra("NUMBER")) {
						tabs.putExtra("NUMBER", getIntent().getStringExtra("NUMBER"));
					}
					startActivity(tabs);
					finish();
				} else {
					// On any status other than Registered, the service is stopped and alert() also
					// dismisses the progress dialog.
					stopService(new Intent(LoginActivity.this, SipService.class));
					alert(getString(R.string.no_service_message));
				}
			}
		};
		registerReceiver(receiver, new IntentFilter("com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG"));
		startService(new Intent(this, SipService.class));
	}
}
