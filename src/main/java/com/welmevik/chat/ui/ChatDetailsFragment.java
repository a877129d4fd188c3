/*
 * Shows one chat thread with a single remote party, whose SIP number arrives in the fragment
 * arguments. onActivityCreated resolves a display name, wires the header, send and video buttons,
 * marks the party's messages read and loads them into a ChatDetailsAdapter scrolled to the newest
 * item. While the fragment is resumed, a receiver for the REFRESH_CHAT broadcast reloads the whole
 * list through refresh(), and the tab bar stays hidden until pause or view teardown. Text,
 * video-call signalling and image sends all go through MyChatManager, the first two on background
 * threads.
 */
package com.welmevik.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralalin.dialer.R;
import com.welmevik.chat.databases.ConversationDataSource;
import com.welmevik.chat.databases.MessageDataSource;
import com.welmevik.chat.databases.MessageModel;
import com.welmevik.contactslist.util.Utils;
import com.welmevik.dialer.ContactDataSource;
import com.welmevik.dialer.ContactModel;
import com.welmevik.dialer.SipService;
import com.welmevik.newdesign.Tabbar;
import com.welmevik.video.RTCActivity;

import java.util.List;

public class ChatDetailsFragment extends ListFragment implements OnClickListener,
		OnScrollListener  {
	private static String TAG = "ChatDetailsFragment.java";

	private Context context;
	private EditText dataToSend;
	private ImageButton sendButton;
	private ImageButton leftHeaderImageButton;
	private ImageButton rightHeaderImageButton_2;
	private ImageButton videoButton;
	private ChatDetailsAdapter adapter;
	private BroadcastReceiver broadcastReceiver;
	private String remotePartySipNumber;
	private Button leftHeaderButton, rightHeaderButton;
	/**
	 * Request code that onActivityResult compares against to recognise the result of a gallery
	 * pick.
	 */
	private int ACTION_REQUEST_GALLERY = 12321;
	/**
	 * These four hold the last position values reported by onScroll, which refresh reads to tell
	 * whether the list was showing its final row; PRE_LAST keeps the row count from the last time
	 * that was true.
	 */
	private int FIRST_VISIBLE_ITEM;
	private int VISIBLE_ITEM_COUNT;
	private int TOTAL_COUNT;
	private int PRE_LAST;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_detailview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = super.getActivity();

		// getArguments() must be non-null here, so the fragment has to be created with a bundle,
		// as ChatListFragment.startChatConversation does.
		remotePartySipNumber = getArguments().getString(
				"remotePartySipNumber", "");

		// The title falls back step by step: first the SIP number, then the number from the local
		// contact record, then the phone contact's display name if the phone lookup finds a row.
		String name = remotePartySipNumber;

		// The data source is opened and closed around this single lookup, so the fragment holds no
		// open connection afterwards.
		ContactDataSource cData = new ContactDataSource(context);
		cData.open();
		ContactModel cmodel = cData.getContactBySipID(remotePartySipNumber);
		cData.close();

		if (cmodel != null) {
			name = cmodel.getnumber();

		}

		String details[] = fetchPhotoId(name);
		name = details != null ? details[1] : name;

		TextView custom_title = (TextView) getView().findViewById(
				R.id.custom_title);
		custom_title.setText(name);

		leftHeaderImageButton = (ImageButton) getView().findViewById(
				R.id.leftHeaderImageButton);
		leftHeaderImageButton.setVisibility(View.VISIBLE);
		leftHeaderImageButton.setOnClickListener(this);
		
		// Video is offered only when this preference equals "1", ignoring case; a missing key
		// reads as the literal "NULL" and so hides the button.
		String AllowDralaLinVideo = PreferenceManager.getDefaultSharedPreferences(context).getString("AllowDralaLinVideo", "NULL");
		
		// The video button is the header's rightHeaderImageButton, which onClick checks.
		rightHeaderImageButton_2 = (ImageButton) getView().findViewById(
				R.id.rightHeaderImageButton_2);
		// The second right header button has no role on this screen and is hidden.
		rightHeaderImageButton_2.setVisibility(View.INVISIBLE);
		videoButton = (ImageButton) getView().findViewById(
				R.id.rightHeaderImageButton);
		videoButton.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_video));
		if (AllowDralaLinVideo.equalsIgnoreCase("1")) {
			videoButton.setVisibility(View.VISIBLE);
			videoButton.setOnClickListener(this);
		} else {
			videoButton.setVisibility(View.INVISIBLE);
		}

		sendButton = (ImageButton) getView().findViewById(R.id.sendButton);
		sendButton.setOnClickListener(this);

		dataToSend = (EditText) getView().findViewById(R.id.dataToSend);

		MessageDataSource cD = new MessageDataSource(context);
		// Unread messages are flipped to read before the list is fetched, so opening the thread
		// counts as reading it.
		cD.open(remotePartySipNumber);
		cD.updateAllMsgStatusAsReadFromUnread();
	
		List<MessageModel> cM = cD.getAllMessage(remotePartySipNumber);
		cD.close();
		Log.i(TAG, cM.size() + "");

		adapter = new ChatDetailsAdapter(getActivity(), cM);
		getListView().setAdapter(adapter);
		getListView().setSelection(adapter.getCount() - 1);
		// ALWAYS_SCROLL keeps the list pinned to the bottom as items are added, and the scroll
		// listener feeds the position fields that refresh reads.
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		getListView().setOnScrollListener(this);

		// The receiver is only built here; onResume registers it and onPause unregisters it, so
		// refreshes happen only while the fragment is in the foreground.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "Received chat message in conversation table.");
				if (intent.getAction().equals(
						"com.welmevik.dialer.custom.intent.action.REFRESH_CHAT")) {
					refresh();

				}

			}
		};

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tab widget is hidden while a thread is shown and made visible again in both onPause
		// and onDestroyView.
		Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welmevik.dialer.custom.intent.action.REFRESH_CHAT");
		// This pairs with onPause; unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered, so the two calls must stay balanced.
		getActivity().registerReceiver(broadcastReceiver, filter);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes any keyboard left open from the previous screen.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

	}

	@Override
	public void onPause() {
		super.onPause();
		Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {


        // Dispatches on the clicked view's id: back pops this fragment off the back stack, the
        // video button starts a call, and send posts the typed text.
        if (v.getId() == R.id.leftHeaderImageButton) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.rightHeaderImageButton) {
            // With no running SipService, a tap on the video button does nothing at all.
            if (SipService.getService() != null) {

                // Only one video call at a time: the status flags are set before signalling, so a
                // second tap finds the call already in progress and gets the toast instead.
                if (!SipService.getService().getVideoCallStatus()) {
                    SipService.getService().setVideoCallStatus(true);
                    SipService.getService().setVideoCallInProgress(true);
                    SipService.getService().setinComingVideoCall(false);
                    // The call is started by sending the WEBRTC_HEADER_INCOMING marker as an
                    // ordinary chat text, on a background thread so the network send stays off the
                    // UI thread; a failure is only logged, and RTCActivity is opened regardless.
                    final String text = MyChatManager.WEBRTC_HEADER_INCOMING;
                    Thread t = new Thread() {

                        @Override
                        public void run() {
                            try {
                                MyChatManager chatManager = MyChatManager
                                        .getInstance(getActivity());
                                chatManager.sendTextMessage(
                                        remotePartySipNumber, text);
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to send WEBRTC msg",
                                        e);
                            }
                        }

                    };
                    t.start();

                    Intent intent = new Intent(getActivity(),
                            RTCActivity.class);

                    intent.putExtra("remotePartySipNumber", remotePartySipNumber);

                    // SINGLE_TOP reuses an RTCActivity already at the top of the task instead of
                    // stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    getActivity().startActivity(intent);

                } else {

                    Toast.makeText(context, "Video call cann't be completed",
                            Toast.LENGTH_LONG).show();
                }

            }

        } else if (v.getId() == R.id.sendButton) {

            if (checkFields()) {
                // The text is captured into the final local before the field is cleared, and both
                // happen on the UI thread before the send thread starts.
                final String text = dataToSend.getText().toString();
                dataToSend.setText("");
                // This method does not touch the adapter; the list changes only when refresh runs.
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        try {
                            MyChatManager chatManager = MyChatManager
                                    .getInstance(context);
                            chatManager.sendTextMessage(remotePartySipNumber,
                                    text);
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to send chat message");
                        }
                    }

                };
                t.start();
            }
        }
    }

	/**
	 * Returns true only when the text holds something besides whitespace; for blank input it also
	 * empties the field, so stray spaces are dropped.
	 */
	private boolean checkFields() {
		boolean chkField = false;
		if (dataToSend.getText().toString().trim().equals("")
				|| dataToSend.getText().toString().trim() == null) {
			chkField = false;
			dataToSend.setText("");
		} else {

			chkField = true;

		}

		return chkField;
	}

	/**
	 * Reloads the whole thread from the database and installs a new adapter, marking both the
	 * messages and the conversation entry read, since the user is looking at them.
	 */
	private void refresh() {
		boolean refreshView = true;
		// lastItem equals TOTAL_COUNT when the final row is on screen; for example, first 10 plus
		// 5 visible out of 15 total gives 15.
		int lastItem = FIRST_VISIBLE_ITEM + VISIBLE_ITEM_COUNT;
		if (lastItem == TOTAL_COUNT) {
			if (PRE_LAST != lastItem) { // to avoid multiple calls for last item
				Log.d("Last", "Last");
				PRE_LAST = lastItem;
				refreshView = true;
			}
		}
		MessageDataSource cD = new MessageDataSource(context);
		cD.open(remotePartySipNumber);

		cD.updateAllMsgStatusAsReadFromUnread();
		List<MessageModel> cM = cD.getAllMessage(remotePartySipNumber);
		cD.close();

		adapter = new ChatDetailsAdapter(getActivity(), cM);
		getListView().setAdapter(adapter);
		ConversationDataSource cModel = new ConversationDataSource(context);
		cModel.open();
		cModel.updateConversationStatusAsReadFromUnread(remotePartySipNumber);
		cModel.close();
		if (refreshView) {
			// Installing a new adapter resets the scroll position, so the newest message is
			// selected again.
			getListView().setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * Looks up a phone number in the device contacts and returns {photo URI or contact id, display
	 * name} from the first match in name order, or null when nothing matches; the finally block
	 * closes the cursor on both paths.
	 */
	String[] fetchPhotoId(String strContactNo) {

		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(strContactNo));
		Cursor mCursor = getActivity().getContentResolver()
				.query(uri,
						PHOTO_BITMAP_PROJECTION, null, null,
						ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
		try {
			if (mCursor.moveToFirst()) {
				return new String[] { mCursor.getString(0), mCursor.getString(1) };
			}
			return null;
		} finally {
			mCursor.close();
		}
	}

	/**
	 * Column 0 is the photo URI on Honeycomb and later and the contact id before that, so element
	 * 0 of fetchPhotoId's result depends on the platform level; column 1 is the display name.
	 */
	@SuppressLint("InlinedApi")
	public static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
			Utils.hasHoneycomb() ? ContactsContract.Contacts.PHOTO_URI : ContactsContract.Contacts._ID,
			ContactsContract.PhoneLookup.DISPLAY_NAME };

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("OnActivityResult");

		// Only a successful result for the gallery request code is handled; the image's content
		// Uri is turned into a file path through the MediaStore DATA column and then offered for
		// sending.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ACTION_REQUEST_GALLERY) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				final String filePath = cursor.getString(columnIndex);
				cursor.close();
				openImageInDialog(filePath);
			}
		}

	}

	/**
	 * Shows the picked image full screen with Cancel and Send buttons; Send passes the file path
	 * to sendImageMessage on the UI thread, logs any failure and closes the dialog either way.
	 */
	void openImageInDialog(final String filePath) {
		Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath);

		final Dialog dialog = new Dialog(context,
				android.R.style.Theme_Black_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.send_image_dialog);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageBitmap(yourSelectedImage);

		Button dialogButton = (Button) dialog
				.findViewById(R.id.dialogButtonCancel);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		Button dialogButton2 = (Button) dialog
				.findViewById(R.id.dialogButtonSend);
		dialogButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					MyChatManager chatManager = MyChatManager
							.getInstance(context);
					chatManager.sendImageMessage(remotePartySipNumber,
							filePath);
				} catch (Exception e) {
					Log.e(TAG, "Unable to send Image msg");
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// These values are stored only for refresh's last-row check.
		FIRST_VISIBLE_ITEM = firstVisibleItem;
		VISIBLE_ITEM_COUNT = visibleItemCount;
		TOTAL_COUNT = totalItemCount;

	}

	/**
	 * Required by OnScrollListener; the scroll state is not used.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
