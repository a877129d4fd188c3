/*
 * Runs the screen for a one-to-one WebRTC video call with the peer named by the
 * remotePartySipNumber intent extra. onCreate works out the caller's display name, starts a
 * ringback tone for outgoing calls and shows a full-screen "Connecting..." dialog. It then sets up
 * the GL view and two renderers, and starts a 90 s give-up timer. Once the GL surface is ready,
 * init creates the WebRtcClient, whose callbacks start the camera, lay out the local and remote
 * renderers and start the call-duration label. Several paths can end the call or dismiss the
 * connecting dialog: the end and decline buttons, a disconnect broadcast, the timeout, a cellular
 * call during onPause, and onDestroy. They share fakeVideoDialog, dialingRingerThread, ringer and
 * client, and null-check them before use.
 */
package com.welmevik.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralalin.dialer.R;
import com.welmevik.chat.ui.MyChatManager;
import com.welmevik.contactslist.util.Utils;
import com.welmevik.dialer.ContactDataSource;
import com.welmevik.dialer.ContactModel;
import com.welmevik.dialer.Ringer;
import com.welmevik.dialer.SipService;
import com.welmevik.dialer.UAControl;
import com.welmevik.imageCache.ImageLoader;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Acts as both the Activity and the WebRtcClient listener, so the client reports call setup,
 * streams, status and errors back to the methods below.
 */
public class RTCActivity extends Activity implements WebRtcClient.RtcListener {

    private static final String AUDIO_CODEC_OPUS = "opus";
    /**
     * Renderer rectangles are percentages of the GL view. While connecting, the local preview
     * fills the whole view (0,0 to 100,100) because there is no remote picture yet.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    /**
     * The remote renderer always covers the full view; only the local renderer moves between the
     * connecting and connected layouts.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    /**
     * Once connected, the local preview shrinks to a corner inset. It starts at 72% and spans 25%
     * in each direction, so it ends at 97%, leaving a 3% margin on the right and bottom.
     */
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    /**
     * Codec name passed to PeerConnectionParameters in init, together with the Opus audio codec.
     */
    private static final String VIDEO_CODEC_VP9 = "VP9";

    private static final int VIDEO_CALL_SENT = 666;


    /**
     * Stopped next to the ringback thread wherever the connecting dialog is dismissed; every such
     * use null-checks it first.
     */
    public Ringer ringer;
    private SharedPreferences mPreferences;

    /**
     * Read once in onCreate from the intent. It is the peer passed to the client, the recipient of
     * chat disconnect messages, and the key for matching disconnect broadcasts. It stays null if
     * the extra is absent.
     */
    private String remotePartySipNumber;
    /**
     * Null until the GL surface is ready and init has run on the UI thread, so lifecycle and
     * button code checks it before use.
     */
    private WebRtcClient client;
    ImageLoader imgLoader;
    PowerManager pm;
    /**
     * Bright wake lock acquired in initScreenParams and released in disconnect, keeping the screen
     * on for the whole call.
     */
    PowerManager.WakeLock wl;
    private dialingRingerThread dialingRingerThread;
    /**
     * The connecting screen. Each path that dismisses it also sets it to null, so a later path
     * sees null and skips the dismiss and ringer cleanup.
     */
    Dialog fakeVideoDialog;
    AudioManager audioManager;
    /**
     * Wall-clock start of the call, set when the client reports CONNECTING; the timer label shows
     * the time elapsed since then.
     */
    private long currentCallTime;
    Context mContext;
    /**
     * Registered in onResume and unregistered in onPause, so disconnect broadcasts are only
     * handled while the screen is in the foreground.
     */
    private BroadcastReceiver receiver;

    private PowerManager.WakeLock sceenOffLock;

    /**
     * Column 0 is the photo URI on Honeycomb and later, or the photo row id before that; column 1
     * is the display name. fetchPhotoId returns the two values in this order.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PHOTO_BITMAP_PROJECTION = {
            Utils.hasHoneycomb() ? Photo.PHOTO_URI : Photo._ID,
            Contacts.DISPLAY_NAME // 1
    };

    // local stream controller buttons at the bottom of call
    private Button camera_button;
    private Button end_video_button;
    private VideoRenderer.Callbacks localRender;
    private GLSurfaceView vsv;
    private VideoRenderer.Callbacks remoteRender;
    private VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;

    String TAG = getClass().getName();

    /**
     * "*97" returns "Voicemail" without querying the contacts provider. Any other number goes
     * through a phone lookup and returns the first row's display name, or "Unknown" when nothing
     * matches.
     */
    public String getContactNameFromNumber(String number) {
        String name = "Unknown";
        if (number.contentEquals("*97")) {
            name = "Voicemail";
            return name;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = this.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        int count = cursor.getCount();
        // The cursor is moved before the count is checked, but a name is read only when at least
        // one row exists, so an empty result keeps "Unknown".
        cursor.moveToFirst();
        if (count > 0) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent RTCActivity");
        // Replaces the stored intent so later getIntent calls see the newest one. The call fields
        // were read in onCreate and are not read again here.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Returns {photo, name} from the first phone-lookup match sorted by display name ascending, or
     * null when the number matches no contact.
     */
    String[] fetchPhotoId(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        Cursor cursor = this.getContentResolver().query(uri, PHOTO_BITMAP_PROJECTION, null,
                null, Contacts.DISPLAY_NAME + " ASC");

        if (cursor.moveToFirst()) {
            String[] photo = new String[]{cursor.getString(0), cursor.getString(1)};
            cursor.close();
            return photo;
        }
        cursor.close();
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String callType;
        String photoId = "";
        String name;

        // Audio routing and wake locks are set up before any window or layout work, so the device
        // is awake and in call mode before the UI appears.
        initScreenParams();

        // The window feature must be requested before setContentView, which Android enforces; the
        // flags let the call screen turn on the display and appear over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.video_activity);
        // This view shows the resolved display name, not the number.
        TextView number = (TextView) findViewById(R.id.name);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        imgLoader = new ImageLoader(this);
        mContext = this;

        Intent intent = getIntent();
        if (intent.hasExtra("remotePartySipNumber"))
            remotePartySipNumber = intent.getStringExtra("remotePartySipNumber");

        String callerId = null;
        // The presence of a callerId extra is what marks the call as incoming; without it the call
        // is treated as outgoing and gets a ringback tone.
        if (intent.hasExtra("callerId")) {
            callerId = intent.getStringExtra("callerId");
            callType = "Incoming";
        } else {
            callType = "Outgoing";
        }
        // A contactName extra wins. Otherwise the SIP id is mapped to a phone number through the
        // local contact table, and then to a photo and name through the contacts provider. If
        // either step finds nothing, the raw SIP number is shown and photoId stays "".
        if (intent.hasExtra("contactName")) {
            name = intent.getStringExtra("contactName");
            Log.e(TAG, "test name " + name);
        } else {
            Log.e(TAG, "callerId name " + callerId);
            Log.e(TAG, "remotePartySipNumber name " + remotePartySipNumber);
            ContactDataSource cD = new ContactDataSource(RTCActivity.this);
            cD.open();

            ContactModel cmodel = cD.getContactBySipID(remotePartySipNumber);
            cD.close();
            String[] strdata = null;
            if (cmodel != null) {
                Log.d("Chat", "phone number for chat " + cmodel.getnumber());
                strdata = fetchPhotoId(cmodel.getnumber());
            }

            if (strdata != null) {
                photoId = strdata[0];
                name = strdata[1];
            } else {
                name = remotePartySipNumber;
            }
            Log.e(TAG, "test name after lookup " + name);
            Log.e(TAG, "Phone name " + name);
        }
        number.setText(name);
        // Only outgoing calls switch the audio mode and start the ringback loop. Incoming calls
        // skip both.
        if (callType == "Outgoing") {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Log.e("Audio","Step2");
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            dialingRingerThread = null;
            if (dialingRingerThread == null) {
                dialingRingerThread = new dialingRingerThread();
                dialingRingerThread.setRunning(true).start();
                Log.v(getClass().toString(), "playing Ringer for outgoing Video call");
            }
        }
        // The dialog covers the video surface until the client reports CONNECTING or one of the
        // dismiss paths runs.
        startFakeScreen(name, callType, photoId);

        // give up on the call if the connecting screen is still showing after 90 seconds
        final Timer t = new Timer();
        // On expiry the dialog is dismissed only if it is still showing. The end button is clicked
        // to notify the peer and end locally, the last outgoing chat entry is rewritten as "Failed
        // video call" and the ringback stops. The timer is cancelled in every case.
        final Runnable runnable = new Runnable() {
            public void run() {

                Log.e(TAG, "Timer expired");
                if (fakeVideoDialog != null) {
                    if (fakeVideoDialog.isShowing()) {
                        fakeVideoDialog.dismiss();
                        fakeVideoDialog = null;
                        end_video_button.performClick();

                        MyChatManager chatManager = MyChatManager.getInstance(mContext);
                        chatManager.updateMessageInDB(remotePartySipNumber, chatManager.lastOutPacketID, "Failed video call");
                        chatManager.lastOutPacketID = null;

                        if (dialingRingerThread != null) {
                            dialingRingerThread.setRunning(false);
                        }
                        if (ringer != null) {
                            ringer.stopRing();
                        }

                    }
                }
                t.cancel();

            }
        };

        // TimerTask runs on the Timer's own thread, so the work is posted to the UI thread, where
        // dialogs and views may be touched. 90000 ms is 90 seconds.
        t.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(runnable);
            }
        }, 90000);


        /**
         * Initialize the GLSurfaceView
         */
        vsv = (GLSurfaceView) findViewById(R.id.glview_call);
        // Keeping the EGL context across pause lets the renderers created below survive an
        // onPause/onResume cycle without being rebuilt.
        vsv.setPreserveEGLContextOnPause(true);
        vsv.setKeepScreenOn(true);

        // The callback fires once the GL surface is ready; only then is the WebRtcClient created,
        // because it needs VideoRendererGui's EGL context.
        VideoRendererGui.setView(vsv, new Runnable() {
            @Override
            public void run() {
                init();
            }
        });

        // Both renderers start full-view; the last argument mirrors the local camera preview only.
        remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        localRender = VideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);

        // A disconnect broadcast ends the call only when its remotePartySipNumber matches this
        // call's peer, ignoring case; a broadcast without that extra is ignored.
        receiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {

                if (intent.getAction().equals("com.welmevik.dialer.custom.intent.action.VIDEO_CALL_REQUEST_DISCONNECT")) {
                    if (intent.hasExtra("remotePartySipNumber")) {
                        final String remote_sip_no = intent.getStringExtra("remotePartySipNumber");
                        if (remote_sip_no.equalsIgnoreCase(remotePartySipNumber)) {
                            disconnect();
                            finish();
                        }
                    }
                }

                // A native ringing broadcast is only logged here and does not affect the call.
                if(intent.getAction().equals("com.welmevik.dialer.custom.intent.action.NATIVE_RINGING")){
                    Log.w(TAG,"Cellular call");
                }

            }
        };

        /**
         * This button is used to switch the camera
         */

        camera_button = (Button) findViewById(R.id.mic_button);
        // The button with id mic_button switches between the device cameras rather than
        // controlling the microphone.
        camera_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // switch the camera off the UI thread
                Thread t = new Thread() {
                    public void run() {
                        try {
                            if (null != client) {
                                client.switchLocalCameras();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Unable to switch camera ");
                        }
                    }
                };
                t.start();
            }
        });

        /**
         * This button is used to end the video call
         */

        end_video_button = (Button) findViewById(R.id.end_video_button);
        // The disconnect text is sent to the peer over chat on a background thread, and
        // isVideoStopping is set after the send. disconnect() then runs on the UI thread right
        // away, without waiting for the send to finish or succeed.
        end_video_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final String text = MyChatManager.WEBRTC_HEADER_DISCONNECT;

                Thread t = new Thread() {
                    public void run() {
                        try {
                            MyChatManager chatManager = MyChatManager.getInstance(mContext);

                            chatManager.sendTextMessage(remotePartySipNumber, text);
                            chatManager.isVideoStopping = true;

                        } catch (Exception e) {
                            Log.e(TAG, "Unable to send disconnect finish");
                        }
                    }
                };
                t.start();
                disconnect();
            }
        });

    }

    /**
     * Sets the call audio mode and speaker, then creates the screen-on and proximity wake locks. A
     * new bright lock replaces wl on each call.
     */
    protected void initScreenParams() {
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SipService.getService().getAudioSetup();
        setCallAudioSetup();
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DoNotDimScreen");

        // Fallback flag for the proximity lock, kept if reading the public constant by reflection
        // fails for any reason.
        int field = 0x00000020;

        try {
            field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }

        sceenOffLock = pm.newWakeLock(field, "DoOffTheScreen");

        if (sceenOffLock.isHeld()) {
            sceenOffLock.release();
        }
        if (!wl.isHeld()) {
            // Acquiring only when not held avoids stacking a second acquire on the same lock.
            wl.acquire();
        }
    }

    /**
     * Relies on the audioManager field being set first, which initScreenParams does before calling
     * it. Focus is requested on the voice-call stream with no listener.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void setCallAudioSetup() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        // MODE_IN_COMMUNICATION is the mode used for VoIP-style calls from Honeycomb on; earlier
        // releases get MODE_IN_CALL. Either way audio goes to the speakerphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        audioManager.setSpeakerphoneOn(true);

    }

    /**
     * Shared teardown for the end button, a matching disconnect broadcast, onPause during a
     * cellular call and onDestroy. It stops and destroys the client, releases the screen lock,
     * restores SipService audio, clears its video-in-progress flag and finishes the activity.
     */
    private void disconnect() {
        if (null != client)
            client.stopVideo();
        if (null != client)
            client.onPause();
        if (null != client)
            client.onDestroy();

        // The isHeld check keeps a second pass through disconnect from releasing an already
        // released lock.
        if (wl.isHeld()) {
            wl.release();
        }
        if (SipService.getService() != null) {
            SipService.getService().setDefaultAudioSetup();
            Log.e(TAG, "setVideoCallInProgress false");
            SipService.getService().setVideoCallInProgress(false);
        }
        try {
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Unable to execute finish");
        }
    }

    /**
     * Called from the GL setup callback, which may run off the UI thread, so the client is built
     * inside runOnUiThread.
     */
    private void init() {
        runOnUiThread(new Runnable() {
            public void run() {
                Point displaySize = new Point();
                getWindowManager().getDefaultDisplay().getSize(displaySize);
                Log.d(TAG, "displayX=" + displaySize.x + "  displayY = " + displaySize.y);

                // Video size is the display size in pixels as reported by the default display, for
                // example 1080x1920 on a portrait 1080p screen, paired with the VP9 and Opus codec
                // names.
                PeerConnectionParameters params = new PeerConnectionParameters(
                        true, false, displaySize.x, displaySize.y, 30, 1,
                        VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);

                // The activity is passed both as the context and as the listener that receives the
                // client's callbacks.
                client = new WebRtcClient(RTCActivity.this, RTCActivity.this, remotePartySipNumber, params, VideoRendererGui.getEGLContext());
            }
        });
    }

    /**
     * Behaviour depends on the phone's cellular call state. If a cellular call is ringing or
     * active, the peer gets a disconnect message and the video call ends through disconnect.
     * Otherwise only rendering, the video source and the receivers are paused, so onResume can
     * continue the same call.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            final String text = MyChatManager.WEBRTC_HEADER_DISCONNECT;
            Thread t = new Thread() {
                public void run() {
                    try {
                        MyChatManager chatManager = MyChatManager.getInstance(mContext);

                        chatManager.sendTextMessage(remotePartySipNumber, text);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to send disconnect finish");
                    }
                }
            };
            t.start();

            try {

                if (SipService.getService() != null) {
                    SipService.getService().setVideoCallStatus(false);
                    SipService.getService().setinComingVideoCall(false);
                }
                // unregisterReceiver throws if the receiver is not registered; the surrounding
                // catch logs that instead of crashing the pause.
                unregisterReceiver(receiver);

                if (fakeVideoDialog != null) {
                    if (fakeVideoDialog.isShowing()) {
                        fakeVideoDialog.dismiss();
                        fakeVideoDialog = null;
                        Log.e(TAG, "fakedialog dismiss the onPause");
                        if (dialingRingerThread != null) {
                            dialingRingerThread.setRunning(false);
                        }
                        if (ringer != null) {
                            ringer.stopRing();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Issue with the onPause" + e.getLocalizedMessage());
            }
            disconnect();
        } else {
            try {
                // Stops GL rendering and the camera source while keeping the client, so the
                // session can resume.
                vsv.onPause();
                if (null != client) {
                    client.stopVideoSource();
                    client.unregisterReciever();
                }
                if (SipService.getService() != null) {
                    SipService.getService().setVideoCallStatus(false);
                    SipService.getService().setinComingVideoCall(false);
                }
                unregisterReceiver(receiver);

                if (fakeVideoDialog != null) {
                    if (fakeVideoDialog.isShowing()) {
                        fakeVideoDialog.dismiss();
                        fakeVideoDialog = null;
                        Log.e(TAG, "fakedialog dismiss the onPause");
                        if (dialingRingerThread != null) {
                            dialingRingerThread.setRunning(false);
                        }
                        if (ringer != null) {
                            ringer.stopRing();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Issue with the onPause" + e.getLocalizedMessage());
            }
        }


    }

    /**
     * Dismisses the connecting dialog if onPause left it showing, stops the ringback, and clears
     * the SipService video flags again once the screen is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        if (fakeVideoDialog != null) {
            if (fakeVideoDialog.isShowing()) {
                fakeVideoDialog.dismiss();
                fakeVideoDialog = null;
                Log.e(TAG, "fakedialog dismiss the onStop");
                if (dialingRingerThread != null) {
                    dialingRingerThread.setRunning(false);
                }
                if (ringer != null) {
                    ringer.stopRing();
                }
            }
        }
        if (SipService.getService() != null) {
            SipService.getService().setVideoCallStatus(false);
            SipService.getService().setinComingVideoCall(false);

        }
    }

    /**
     * Restarts rendering, resumes the client and re-registers both its receiver and this
     * activity's receiver for the disconnect and hold actions. A failure in any step is logged and
     * skips the rest.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            vsv.onResume();
            if (null != client) {
                client.onResume();
                client.registerReceiver();
            }
            IntentFilter filters = new IntentFilter();
            filters.addAction("com.welmevik.dialer.custom.intent.action.VIDEO_CALL_REQUEST_DISCONNECT");
            filters.addAction("com.welmevik.dialer.custom.intent.action.NATIVE_HOLD");
            registerReceiver(receiver, filters);

        } catch (Exception e) {
            Log.e(TAG, "Issue with the onResume");
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "OnDestroy");
        // Leaving the screen (back) ends the call here: the client and the wake lock are released,
        // and the call timer stops.
        disconnect();
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    /**
     * The client passes a call id when this side answers an existing call, and null when this side
     * places the call, so this chooses between answer and call.
     */
    @Override
    public void onCallReady(final String callId) {
        if (callId != null) {
            try {
                Log.d(TAG, "answer()");

                answer(callId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "call()");
            call();
        }
    }

    /**
     * On a background thread, answer sends "init" for the given call id and then starts the
     * camera. If sending throws, the camera is not started and only a log entry is written.
     */
    public void answer(final String callId) throws JSONException {
        Thread t = new Thread() {
            public void run() {
                try {
                    client.sendMessage(callId, "init", null);
                    startCam();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to send WEBRTC msg");
                }
            }
        };
        t.start();
    }

    public void call() {
        startCam();
    }

    /**
     * Starts local capture and the session towards the peer; only reached from the client's ready
     * callback, after init has created it.
     */
    public void startCam() {
        client.start(remotePartySipNumber);
    }

    /**
     * Posted to the UI thread because it touches the handler and the dialog. Only a CONNECTING
     * status, in any letter case, is acted on; other statuses are logged.
     */
    @Override
    public void onStatusChanged(final String newStatus) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, "OnStatusChanged " + newStatus);

                if (newStatus.equalsIgnoreCase("CONNECTING")) {
                    currentCallTime = System.currentTimeMillis();
                    // The timer label refreshes every 100 ms; a repeated CONNECTING restarts it.
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mHandler.postDelayed(mUpdateTimeTask, 100);

                    // Reaching CONNECTING counts as an answered call, so the connecting screen and
                    // both ringers are stopped here.
                    if (fakeVideoDialog != null) {
                        if (fakeVideoDialog.isShowing()) {
                            fakeVideoDialog.dismiss();
                            fakeVideoDialog = null;
                            if (dialingRingerThread != null) {
                                dialingRingerThread.setRunning(false);
                            }
                            if (ringer != null) {
                                ringer.stopRing();
                            }
                        }
                    }


                }
            }
        });
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
        // Uses the first video track, so a stream with no video track throws here. The layout
        // stays full-view until a remote stream arrives.
        localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
        VideoRendererGui.update(localRender, LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType);
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {
        // The remote picture takes the full view and the local preview moves to the corner inset.
        // The endPoint argument is not used.
        remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));

        VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType);
        VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType);

        if (null != client) {
            // Flags the client's session as established once remote video is attached.
            client.isSessionEstablished = true;
        }
    }

    @Override
    public void onChangeLocalStream(final MediaStream localStream) {
        if (localRender != null) {
            localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
            VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType);
        }
    }

    @Override
    public void onError(String msg) {
        Log.e(TAG, "OnError " + msg);
        // Errors are shown briefly as a toast and do not end the call.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRemoveRemoteStream(int endPoint) {
        // With the remote stream gone, the local preview returns to full view; the remote
        // renderer's rectangle is left as it was.
        VideoRendererGui.update(localRender, LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType);
    }

    /**
     * Created while the activity is constructed on the main thread, so mUpdateTimeTask runs on the
     * main looper and may update views.
     */
    private Handler mHandler = new Handler();

    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {

            // Formatting the elapsed milliseconds as a GMT date gives the call duration: 75000 ms
            // shows as 00:01:15. Past 24 hours the hour field wraps back to 00.
            long millis = System.currentTimeMillis() - currentCallTime;

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            TextView t = (TextView) findViewById(R.id.timer);
            t.setText(sdf.format(new Date(millis)));
            // The task reschedules itself, and the timer keeps ticking until onDestroy removes it.
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }
    };

    /**
     * Builds the full-screen connecting dialog with the display name, a "Connecting..." status and
     * the contact photo when one was found, plus a decline button.
     */
    void startFakeScreen(String name, final String callType, String photoid) {

        fakeVideoDialog = new Dialog(mContext, android.R.style.Theme_Light);
        fakeVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fakeVideoDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        LayoutInflater inflater = getLayoutInflater();
        View oIncomingCallView = inflater.inflate(R.layout.video_call_dialog_fake, null);
        TextView tvcallnumber = (TextView) oIncomingCallView.findViewById(R.id.txtcallnumber);
        tvcallnumber.setText(name); // Display Name
        TextView tvstatus = (TextView) oIncomingCallView.findViewById(R.id.txtstatus);
        tvstatus.setText("Connecting...");

        ImageView iv = (ImageView) oIncomingCallView.findViewById(R.id.mainImage);
        // The photo is loaded only when an id was found; the "" default set in onCreate skips the
        // image load.
        if (photoid != null) {
            if (photoid != "") {
                imgLoader.DisplayRoundedContactImage(photoid, iv);
            }
        }

        Button btnDecline = (Button) oIncomingCallView.findViewById(R.id.btnDecline);
        // Decline mirrors the timeout path: the end button notifies the peer and ends the call,
        // but the chat entry is rewritten as "Cancelled video call" instead of a failure.
        btnDecline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fakeVideoDialog != null) {
                    fakeVideoDialog.dismiss();
                    fakeVideoDialog = null;

                    end_video_button.performClick();

                    MyChatManager chatManager = MyChatManager.getInstance(mContext);
                    chatManager.updateMessageInDB(remotePartySipNumber, chatManager.lastOutPacketID, "Cancelled video call");
                    chatManager.lastOutPacketID = null;

                    if (dialingRingerThread != null) {
                        dialingRingerThread.setRunning(false);
                    }
                    if (ringer != null) {
                        ringer.stopRing();
                    }
                }
            }
        });
        fakeVideoDialog.setContentView(oIncomingCallView);
        fakeVideoDialog.show();
    }


    /**
     * Plays the ringback tone, restarting it every 4 s until setRunning(false). A stop takes
     * effect after the current sleep, so it can lag by up to 4 s. The finally block always
     * switches back to the speaker, restores the saved audio mode and releases the player, even
     * after an error.
     */
    private class dialingRingerThread extends Thread {

        /**
         * Audio mode captured from the activity's audioManager before the ringback switches to
         * MODE_NORMAL; restored in the finally block.
         */
        private int currAudioMode;
        private AudioManager m_amAudioManager;
        MediaPlayer incomingRinger;

        volatile boolean running = false;

        final float volume = 100;

        /**
         * Returns the thread itself so onCreate can chain setRunning(true).start().
         */
        public dialingRingerThread setRunning(boolean run) {
            running = run;

            return this;
        }

        @Override
        public void run() {
            try {
                // For an outgoing call onCreate has just set MODE_IN_CALL, so that is the mode
                // saved and later restored.
                currAudioMode = audioManager.getMode();
                m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
                Log.e("Audio","Step4");

                incomingRinger = MediaPlayer.create(RTCActivity.this.getApplicationContext(), R.raw.ringingtone);
                incomingRinger.setVolume(volume, volume);
                // Each pass restarts playback of the tone and re-announces the handset as the
                // audio device before sleeping.
                while (running) {
                    incomingRinger.start();

                    //Play through headset
                    playThroughHeadSet();

                    Thread.sleep(4000);
                }

            } catch (Exception e) {
                Log.e(getClass().getName(), "Error starting Ringer when No StartMedia.", e);
            } finally {
                //Play without headset
                playWithoutHeadSet();
                m_amAudioManager.setMode(currAudioMode);
                if (incomingRinger != null) {
                    incomingRinger.release();
                }
            }
        }
    }

    /**
     * Sends an AUDIODEVSTAT message naming the handset through SipService.uaCtrl. The saved
     * Handset_EchoState preference is attached only when it is present and non-empty. The ringback
     * loop calls this on every pass.
     */
    void playThroughHeadSet() {
        Log.e("Audio","Step5");
        String echostate = mPreferences.getString("Handset_EchoState", null);
        UAControl.Message msgAUDIODEVSTAT = SipService.uaCtrl.new Message("AUDIODEVSTAT", 0);

        msgAUDIODEVSTAT.addAttribute("Name", "Handset");
        if (echostate != null && !echostate.equalsIgnoreCase(""))
            msgAUDIODEVSTAT.addAttribute("EchoState", echostate);
        SipService.uaCtrl.sendMessage(msgAUDIODEVSTAT);
    }

    /**
     * Counterpart of playThroughHeadSet for the speaker, using the Speaker_EchoState preference.
     * The ringback thread calls it once from its finally block when it stops.
     */
    void playWithoutHeadSet() {
        Log.e("Audio","Step6");
        String echostate = mPreferences.getString("Speaker_EchoState", null);
        UAControl.Message msgAUDIODEVSTAT = SipService.uaCtrl.new Message("AUDIODEVSTAT", 0);

        msgAUDIODEVSTAT.addAttribute("Name", "Speaker");
        if (echostate != null && !echostate.equalsIgnoreCase(""))
            msgAUDIODEVSTAT.addAttribute("EchoState", echostate);

        SipService.uaCtrl.sendMessage(msgAUDIODEVSTAT);
    }

}
