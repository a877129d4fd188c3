/*
 * A fragment that shows SIP account fields and switches them between editable and locked through a
 * header button; on submit it validates the fields, saves them to the default shared preferences,
 * then starts and binds SipService to register. Before each submit it registers a broadcast
 * receiver for a stop-progress action carrying a RegStatus extra. On "Registered" it marks the
 * user signed in and opens Tabbar after three seconds; on any other status it stops the service
 * and reports wrong credentials. The field pd is shared by the submit path and the receiver, which
 * casts it to ProgressDialog, so startAndBindService must have replaced it before a status
 * broadcast arrives.
 */
package com.welmevik.independent;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dralalin.dialer.R;
import com.welmevik.dialer.MyApplication;
import com.welmevik.dialer.SipService;
import com.welmevik.newdesign.LoginActivity;
import com.welmevik.newdesign.Tabbar;

public class Configuration_Independent extends Fragment implements View.OnClickListener {

    /**
     * Two int markers for SCREEN_MODE; edit mode unlocks the fields, and read mode is entered only
     * through the submit click.
     */
    private int IN_READ_MODE = 0;
    private int IN_EDIT_MODE = 1;
    private int SCREEN_MODE = IN_EDIT_MODE;
    EditText username; // sip id
    EditText password;
    EditText displayname;
    EditText authenticationID;
    EditText serverip;
    EditText server_sip_port;
    EditText voicemail;
    Button leftHeaderButton, rightHeaderButton;
    ImageButton rightHeaderImageButton, leftHeaderImageButton;

    /**
     * Holds a plain Dialog from initConfigLayout until startAndBindService swaps in a
     * ProgressDialog.
     */
    private Dialog pd;
    /**
     * Set when a running service is restarted, so the first non-Registered status after that is
     * ignored once instead of ending the attempt.
     */
    boolean skipMessage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.configuration_independent, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initGeneralLayout();
        initConfigLayout();
        // Starting in edit mode makes setFieldModes enable every field and relabel the header
        // button from edit to submit.
        SCREEN_MODE = IN_EDIT_MODE;
        setFieldModes();

    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped in try because the receiver may be null or already unregistered, and
            // unregistering such a receiver throws.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private BroadcastReceiver receiver;

    private void initReceivers() {
        try {
            // Dropping any earlier receiver keeps repeated submits from stacking several receivers
            // on the same action.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("REGISTERATION STATUS", "" + SipService.getService().getRegStatus());
                if (intent.getAction().equals("com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG")) {
                    if (intent.getExtras().getString("RegStatus").equalsIgnoreCase("Registered")) {
                        try {
                            // Unregistered at once so later status broadcasts cannot start this
                            // success path a second time.
                            getActivity().unregisterReceiver(receiver);
                        } catch (Exception e) {
                        }
                        ((ProgressDialog) pd).setMessage("Applying Changes...");
                        Handler handler = new Handler();
                        // The 3000 ms delay keeps "Applying Changes..." on screen before the
                        // dialog closes and Tabbar opens.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }

                                SharedPreferences mPreferences = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity());
                                // Records a completed sign-in separately from the "signin" flag
                                // written when the fields are saved.
                                mPreferences.edit().putBoolean("signinpref", true).commit();
                                getActivity().startActivity(new Intent(getActivity(), Tabbar.class));
                            }
                        }, 3000);
                    } else {
                        // Consumes the one-time skip set by a service restart; the receiver stays
                        // registered for the status that follows.
                        if (skipMessage) {
                            skipMessage = false;
                        } else {
                            try {
                                // On failure the service is unbound and stopped and the receiver
                                // removed; each call can throw when nothing is bound or
                                // registered, hence the shared try.
                                getActivity().unbindService(_serviceConnection);
                                getActivity().stopService(new Intent(getActivity(), SipService.class));
                                getActivity().unregisterReceiver(receiver);
                            } catch (Exception e) {
                            }
                            ((ProgressDialog) pd).setMessage("Wrong Credentials.");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }

                                }
                            }, 3000);
                        }

                    }
                }
            }
        };
        // Registered from onClick before setFieldModes starts the service, so a status sent during
        // startup is not missed.
        IntentFilter filter = new IntentFilter("com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG");
        getActivity().registerReceiver(receiver, filter);
    }

    private void initGeneralLayout() {
        View llLayout = getView();

        TextView custom_title = (TextView) llLayout.findViewById(R.id.custom_title);
        custom_title.setText(getString(R.string.setting_account_details));

        leftHeaderImageButton = (ImageButton) llLayout.findViewById(R.id.leftHeaderImageButton);
        leftHeaderImageButton.setVisibility(View.VISIBLE);
        leftHeaderImageButton.setOnClickListener(this);

    }

    private void initConfigLayout() {
        // A placeholder dialog so the isShowing check in startAndBindService has an object on the
        // first submit.
        pd = new Dialog(getActivity());
        View llLayout = getView();

        username = (EditText) llLayout.findViewById(R.id.username);
        username.setText("YOUR_SIP_ID");

        password = (EditText) llLayout.findViewById(R.id.password);
        password.setText("YOUR_PASSWORD");

        displayname = (EditText) llLayout.findViewById(R.id.displayname);
        displayname.setText("Jane Sample");

        authenticationID = (EditText) llLayout.findViewById(R.id.authenticationID);
        authenticationID.setText("YOUR_SIP_ID");

        serverip = (EditText) llLayout.findViewById(R.id.serverip);
        serverip.setText("203.0.113.10");

        server_sip_port = (EditText) llLayout.findViewById(R.id.server_sip_port);
        voicemail = (EditText) llLayout.findViewById(R.id.voicemail);
        rightHeaderButton = (Button) llLayout.findViewById(R.id.rightHeaderButton);
        rightHeaderButton.setVisibility(View.VISIBLE);
        rightHeaderButton.setText(getString(R.string.edit));
        rightHeaderButton.setOnClickListener(this);

    }

    /**
     * In edit mode this only unlocks the fields. In read mode it is the submit step: validate,
     * save, start registration; if validation fails the screen falls back to edit mode and stays
     * unlocked.
     */
    void setFieldModes() {
        boolean mode = false;

        if (SCREEN_MODE == IN_EDIT_MODE) {
            mode = true;
            rightHeaderButton.setText(getString(R.string.submit));
        } else {
            if (checkDetails()) {
                SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("DispName", displayname.getText().toString().trim());
                // Unlike the other fields, the SIP ID is stored untrimmed.
                editor.putString("SipId", username.getText().toString());
                editor.putString("AuthId", authenticationID.getText().toString().trim());
                editor.putString("Password", password.getText().toString().trim());
                editor.putString("ServerIP", serverip.getText().toString().trim());
                editor.putString("RemotePort", server_sip_port.getText().toString().trim());

                editor.putBoolean("signin", true);
                // An empty voicemail stores null, which SharedPreferences.Editor treats as
                // removing the key.
                if(!voicemail.getText().toString().trim().equalsIgnoreCase(""))
                    editor.putString("VMNumber", voicemail.getText().toString().trim());
                else
                    editor.putString("VMNumber", null);
                // commit writes synchronously, so the values are stored before startAndBindService
                // runs on the next step.
                editor.commit();

                startAndBindService();
            } else {
                Toast.makeText(getActivity(), "Please check empty fields.", Toast.LENGTH_LONG).show();
                SCREEN_MODE = IN_EDIT_MODE;
                mode = true;
            }

        }
        // The same four flags go to each of the seven fields, so every field is locked or unlocked
        // together.
        username.setClickable(mode);
        username.setCursorVisible(mode);
        username.setActivated(mode);
        username.setEnabled(mode);

        password.setClickable(mode);
        password.setCursorVisible(mode);
        password.setActivated(mode);
        password.setEnabled(mode);

        displayname.setClickable(mode);
        displayname.setCursorVisible(mode);
        displayname.setActivated(mode);
        displayname.setEnabled(mode);

        authenticationID.setClickable(mode);
        authenticationID.setCursorVisible(mode);
        authenticationID.setActivated(mode);
        authenticationID.setEnabled(mode);

        serverip.setClickable(mode);
        serverip.setCursorVisible(mode);
        serverip.setActivated(mode);
        serverip.setEnabled(mode);

        server_sip_port.setClickable(mode);
        server_sip_port.setCursorVisible(mode);
        server_sip_port.setActivated(mode);
        server_sip_port.setEnabled(mode);

        voicemail.setClickable(mode);
        voicemail.setCursorVisible(mode);
        voicemail.setActivated(mode);
        voicemail.setEnabled(mode);

    }

    /**
     * Checks username, display name, password and server IP in that order and stops at the first
     * empty one, marking it and giving it focus; for example a filled username with a display name
     * of "  " flags the display name. Auth ID, port and voicemail may be empty.
     */
    private boolean checkDetails() {
        boolean result = false;
        if (isFieldEmpty(username)) {
            username.setError("Empty");
            username.requestFocus();
        } else if (isFieldEmpty(displayname)) {
            displayname.setError("Empty");
            displayname.requestFocus();
        } else if (isFieldEmpty(password)) {
            password.setError("Empty");
            password.requestFocus();
        } else if (isFieldEmpty(serverip)) {
            serverip.setError("Empty");
            serverip.requestFocus();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Text is trimmed first, so a field holding only spaces counts as empty.
     */
    boolean isFieldEmpty(EditText editText) {
        if (editText.getText().toString().trim().equals("") || editText.getText().toString().trim() == null)
            return true;
        else
            return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftHeaderImageButton) {
            // When the app reports a visible activity the fragment is popped off the back stack;
            // otherwise it opens the login screen and finishes the host activity.
            if (MyApplication.isActivityVisible()) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }

        } else if (v.getId() == R.id.rightHeaderButton) {

            // Leaving edit mode hides the keyboard and registers the receiver before setFieldModes
            // submits; entering edit mode just unlocks the fields again.
            if (SCREEN_MODE == IN_READ_MODE)
                SCREEN_MODE = IN_EDIT_MODE;
            else {
                SCREEN_MODE = IN_READ_MODE;
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                initReceivers();

            }
            setFieldModes();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // mTabHost is a static field that may still be null, so the tab bar is hidden only once it
        // exists.
        if (Tabbar.mTabHost != null) {
            Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause unbinds and stops the service, so a registration still in progress ends when
        // the user leaves this screen. Each step has its own try, so a failed unbind still lets
        // the stop run.
        try {
            getActivity().unbindService(_serviceConnection);
        } catch (Exception e) {
            Log.i("Configuration", "unable to unbind connection as it was not binded before");
        }
        try {
            getActivity().stopService(new Intent(getActivity(), SipService.class));
        } catch (Exception e) {
            Log.i("Configuration", "unable to stop service as it was stopped before");
        }
    }

    // bind service
    private SipService _boundService = null;

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The bound reference is taken from SipService's static accessor, not from the binder
            // passed in.
            _boundService = SipService.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _boundService = null;
        }
    };

    private void startAndBindService() {
        // A new progress dialog is shown only if none is visible, so the delayed retry reuses the
        // one already on screen.
        if (!pd.isShowing()) {
            pd = ProgressDialog.show(getActivity(), getString(R.string.please_wait), "Registering...");
        }

        Intent intent = new Intent(getActivity(), SipService.class);
        // If a service is already running it is unbound and stopped, the flag is cleared and this
        // method runs again after 5000 ms. For example, a submit while registered first sets
        // skipMessage, tears the service down, then after five seconds takes the start branch.
        if (MyApplication.isSipServiceActive) {
            skipMessage = true;
            try {
                getActivity().unbindService(_serviceConnection);
            } catch (Exception e) {
                Log.i("Configuration_Independent", "Unable to ");
            }
            try {
                getActivity().stopService(intent);
            } catch (Exception e) {
                Log.i("Configuration_Independent", "Unable to ");
            }
            MyApplication.isSipServiceActive = false;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    startAndBindService();
                }
            }, 5000);

        } else {
            getActivity().startService(new Intent(getActivity(), SipService.class));
            // bindService returns whether the bind was made; only then are the activity reference
            // and wake-lock flag handed to the service.
            Boolean DID_BIND = getActivity().bindService(new Intent(getActivity(), SipService.class),
                    _serviceConnection, Context.BIND_AUTO_CREATE);

            if (DID_BIND) {
                SipService.setActivityReference(getActivity());
                SipService.setWakeLockMsg(true);
            }
        }
    }

}
