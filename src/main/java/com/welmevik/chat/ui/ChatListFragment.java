/*
 * Lists all stored chat conversations and opens a ChatDetailsFragment for the one tapped. The list
 * is loaded in onActivityCreated and again on every onResume and REFRESH_CHAT broadcast, each time
 * replacing both cM and the adapter, so the click handler's position lookup indexes the same list
 * the adapter shows. A START_CONVERSATION broadcast opens the thread named by the host activity's
 * "from" intent extra, and the header button swaps in a contact picker.
 */
package com.welmevik.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.chat.databases.ConversationDataSource;
import com.welmevik.chat.databases.ConversationModel;
import com.welmevik.newdesign.Tabbar;

import java.util.List;

public class ChatListFragment extends ListFragment implements OnClickListener {
	private static String TAG = "ChatListFragment.java";

	private Context context;
	private ImageButton rightHeaderImageButton;
	private ChatListAdapter adapter;
	private BroadcastReceiver broadcastReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.new_chat_threads, container, false);
	}

	/**
	 * Shared with the item click listener, so it must be replaced together with the adapter to
	 * keep positions aligned.
	 */
	List<ConversationModel> cM;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = super.getActivity();
		TextView custom_title = (TextView) getView().findViewById(
				R.id.custom_title);
		custom_title.setText(getActivity().getResources().getString(
				R.string.title_chat));
		rightHeaderImageButton = (ImageButton) getView().findViewById(
				R.id.rightHeaderImageButton);
		rightHeaderImageButton.setOnClickListener(this);
		rightHeaderImageButton.setImageResource(R.drawable.ic_action_chat);
		rightHeaderImageButton.setVisibility(View.VISIBLE);

		ConversationDataSource cD = new ConversationDataSource(context);
		cD.open();

		cM = cD.getAllConversations();
		cD.close();

		Log.i(TAG, cM.size() + "");

		adapter = new ChatListAdapter(getActivity(), cM);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Prefixing with "" turns the remote party into a String whatever its type, and
				// turns a null into "null".
				String remoteParty = "" + cM.get(position).getRemoteparty();
				startChatConversation(remoteParty);
			}

		});
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "Received chat message in conversation table.");
				if (intent
						.getAction()
						.equals("com.welmevik.dialer.custom.intent.action.REFRESH_CHAT")) {
					refresh();
				} else if (intent
						.getAction()
						.equals("com.welmevik.dialer.custom.intent.action.START_CONVERSATION")) {
					// The party comes from the activity's launch intent, not from the broadcast;
					// without a "from" extra the broadcast is ignored.
					if (getActivity().getIntent().hasExtra("from")) {
						String remoteParty = getActivity().getIntent()
								.getStringExtra("from");
						startChatConversation(remoteParty);
					}

				}

			}
		};

	}

	/**
	 * Marks the conversation read, then replaces the content container with a details fragment
	 * whose "remotePartySipNumber" argument ChatDetailsFragment reads back.
	 */
	public void startChatConversation(String remoteParty) {
		ConversationDataSource cModel = new ConversationDataSource(context);
		cModel.open();
		cModel.updateConversationStatusAsReadFromUnread(remoteParty);
		cModel.close();
		ChatDetailsFragment fragment = new ChatDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("remotePartySipNumber", remoteParty);
		fragment.setArguments(bundle);
	
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		// The four animations are enter and exit, then the pop-enter and pop-exit used when back
		// reverses the transaction.
		ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out,
				android.R.anim.fade_in, android.R.anim.slide_out_right);
		ft.replace(R.id.realtabcontent, fragment, "ChatDetailsFragment");

		// Adding to the back stack is what lets the details screen's back button return here
		// through popBackStack.
		ft.addToBackStack(null);
		ft.commit();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration in onResume.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();
		Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welmevik.dialer.custom.intent.action.REFRESH_CHAT");
		filter.addAction("com.welmevik.dialer.custom.intent.action.START_CONVERSATION");

		getActivity().registerReceiver(broadcastReceiver, filter);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		// Reloading on every resume picks up messages that arrived while another screen was
		// showing, since the receiver is off during that time.
		refresh();

	}

	private void refresh() {
		ConversationDataSource cD = new ConversationDataSource(context);
		cD.open();

		cM = cD.getAllConversations();
		cD.close();

		Log.i(TAG, cM.size() + "");

		adapter = new ChatListAdapter(getActivity(), cM);
		getListView().setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// The header button opens Contact_Picker_Fragment in the same container, and back reverses
		// that as well.
		if (v.getId() == R.id.rightHeaderImageButton) {
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right,
					android.R.anim.fade_out, android.R.anim.fade_in,
					android.R.anim.slide_out_right);
			ft.replace(R.id.realtabcontent,
					new Contact_Picker_Fragment(),
					"ChatFragment");
			ft.addToBackStack(null);
			ft.commit();

		}

	}
}
