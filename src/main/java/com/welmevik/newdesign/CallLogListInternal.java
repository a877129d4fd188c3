/*
 * Shows the signed-in user's call history from the app's own database as a list, one row per
 * stored call. onCreateView must run first: it sets context and builds the first adapter, and
 * onActivityCreated then loads the icons and image loader that bindView needs and installs that
 * adapter. Each row is filled by the inner cursor adapter, which looks the number up as a phone
 * contact and then as a contact's SIP ID. The header discard button deletes every call, a long
 * press deletes one call, and the row's call icon starts a MyApplication.CallHTTP task. refresh
 * requeries and swaps in a new adapter after each deletion and on every resume.
 */
package com.welmevik.newdesign;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.contactslist.ui.ContactUtils;
import com.welmevik.dialer.ContactDataSource;
import com.welmevik.dialer.ContactModel;
import com.welmevik.dialer.DBAdapter;
import com.welmevik.dialer.MyApplication;
import com.welmevik.imageCache.ImageLoader;

import java.util.ArrayList;

public class CallLogListInternal extends ListFragment implements OnClickListener, OnLongClickListener {

	private final static String THIS_FILE = "Call log list";

	/**
	 * Built in onCreateView and attached in onActivityCreated; refresh installs its own adapter
	 * without updating this field.
	 */
	private CallLogsCursorAdapter cad;

	// The projection to use when querying call logs
	static final String[] CALL_LOG_PROJECTION = new String[] { "_id", "date", "name", "number", "type", "numbertype", "numberlabel" };

	// Column index for the number column
	static final int NUMBER_COLUMN_INDEX = 3;

	// Column index for the type of call ( incoming / outgoing / missed )
	static final int CALL_TYPE_COLUMN_INDEX = 4;

	// Column index for the caller's name
	static final int CALLER_NAME_COLUMN_INDEX = 2;

	/**
	 * Indexes 5 and 6 match "numbertype" and "numberlabel" in CALL_LOG_PROJECTION.
	 */
	static final int COLUMN_TYPE_INDEX = 5;

	static final int COLUMN_LABEL_INDEX = 6;

	static final int COLUMN_CONTACT_ID = 8;

	// Column index for the ID column
	static final int ID_COLUMN_INDEX = 0;

	// Column index for the date column
	static final int DATE_COLUMN_INDEX = 1;

	ArrayList<String> photoIDs;

	/**
	 * Host activity, set in onCreateView; refresh, the delete-all dialog and the ImageLoader in
	 * onActivityCreated all read it, so they depend on onCreateView having run.
	 */
	Context context;

	final int contact_image_stub_id = R.drawable.ic_contact_picture_180_holo_light;

	String TAG = "CallLogList.java";

	/**
	 * Loaded once in onActivityCreated; bindView picks one per row from the call type column.
	 */
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;

	private ImageLoader mImageLoader;

	ListView listview;

	ImageView rightHeaderImageButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the host attaches it.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.new_recent_calls, container, false);

		TextView custom_title;
		custom_title = (TextView) layout.findViewById(R.id.custom_title);
		custom_title.setText(getActivity().getResources().getString(R.string.title_history));

		context = super.getActivity();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String username;
		// The stored user email, or the literal string "NULL" when none is saved, is the key
		// passed to getAllCalls; refresh reads the same preference.
		username = settings.getString("useremail", "NULL");
		DBAdapter db = new DBAdapter(super.getActivity());
		db.open();
		Cursor cursor = db.getAllCalls(username);
		// This adapter is only attached in onActivityCreated, and the refresh in onResume replaces
		// it.
		cad = new CallLogsCursorAdapter(context, cursor);
		cursor.close();
		db.close();

		rightHeaderImageButton = (ImageButton) layout.findViewById(R.id.rightHeaderImageButton);
		rightHeaderImageButton.setImageResource(R.drawable.ic_action_discard);
		rightHeaderImageButton.setVisibility(View.VISIBLE);
		// The discard button asks for confirmation, and only "yes" deletes every stored call.
		rightHeaderImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog;
				dialog = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.deleteAll));
				dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						DBAdapter db = new DBAdapter(context);
						db.open();
						db.deleteAll();
						db.close();
						// Requeries so the list shows the now-empty table.
						refresh();
					}
				})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create().show();

			}
		});
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here rather than in onCreateView, which has to run first so that context is
		// already set.
		mImageLoader = new ImageLoader(context);
		Resources resources = getResources();
		drawableIncoming = resources.getDrawable(R.drawable.call_incoming);
		drawableOutgoing = resources.getDrawable(R.drawable.call_outgoing);
		drawableMissed = resources.getDrawable(R.drawable.call_missed);
		setListAdapter(cad);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Rebuilds the adapter on a fresh query each time; the cursor stays open because the new
	 * adapter reads rows from it while the list is shown, until the next refresh replaces it.
	 */
	public void refresh() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String username;
		username = settings.getString("useremail", "NULL");
		DBAdapter db = new DBAdapter(context);
		db.open();
		Cursor cursor = db.getAllCalls(username);
		CallLogsCursorAdapter cad = new CallLogsCursorAdapter(context, cursor);
		// A local adapter is installed, so the cad field still points to the adapter from
		// onCreateView. The replaced adapter's cursor is closed.
		if (getListAdapter() != null) {
			((CallLogsCursorAdapter) getListAdapter()).getCursor().close();
		}
		setListAdapter(cad);
		db.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so calls stored while the fragment was hidden appear; getView is
		// non-null here because onCreateView has returned.
		refresh();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * Holds a row's child views so bindView skips findViewById; newView creates one per inflated
	 * row and stores it as the row's tag.
	 */
	public static final class RecentCallsListItemViews {
		TextView labelView;
		TextView nameView;
		TextView numberView;
		TextView dateView;
		ImageView iconView;
		View callView;
		ImageView userIconView;
	}

	/**
	 * Inflates new_recent_calls_list_item rows and fills them from the cursor; it also handles
	 * clicks on each row's call icon.
	 */
	class CallLogsCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener {

		/**
		 * The holder of the row being bound, replaced on every bindView call.
		 */
		RecentCallsListItemViews tagView;

		View view = null;

		public CallLogsCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.new_recent_calls_list_item, c);
		}

		/**
		 * Resolves the display name in three steps: first the number as a phone contact, with
		 * info[0] as image key, info[1] as name and info[2] as label. Next the number as a
		 * contact's SIP ID, whose phone number is then looked up, labelled "Voip". Otherwise the
		 * bare number with the label hidden. For example, a SIP ID stored for a contact whose
		 * phone number has contact info shows that contact's name and photo with the label "Voip".
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			tagView = (RecentCallsListItemViews) view.getTag();
			// Assumes getAllCalls returns its columns in the order of CALL_LOG_PROJECTION.
			String number = cursor.getString(NUMBER_COLUMN_INDEX);

			// Check if the number belongs to a stored contact and display its info if so
			String[] info = ContactUtils.fetchContatMediaInfo(getActivity(), number);
			Log.d(TAG, "Number =" + number);

			if (info != null) {
				Log.d(TAG, "info =" + info[0]);
				mImageLoader.DisplayContactImage(info[0], tagView.userIconView);
				tagView.nameView.setText(info[1]);
				tagView.labelView.setVisibility(View.VISIBLE);
				tagView.labelView.setText(info[2]);
			} else {
				Log.d(TAG, "info = null");
				// Not a stored contact number; check if it is the SIP ID of a known contact.
				ContactDataSource cD = new ContactDataSource(context);
				cD.open();
				ContactModel cmodel = cD.getContactBySipID(number);
				cD.close();
				String[] info2 = null;

				if (cmodel != null) {
					Log.d(TAG, "phone number reference " + cmodel.getnumber());
					info2 = ContactUtils.fetchContatMediaInfo(getActivity(), cmodel.getnumber());
				}

				if (info2 != null) {
					Log.d(TAG, "info2 =" + info2[0]);
					mImageLoader.DisplayContactImage(info2[0], tagView.userIconView);
					tagView.nameView.setText(info2[1]);
					tagView.labelView.setVisibility(View.VISIBLE);
					tagView.labelView.setText("Voip");
				} else {
					mImageLoader.DisplayContactImage("", tagView.userIconView);
					// No contact info found. Display number only.
					tagView.nameView.setText(number);
					tagView.labelView.setVisibility(View.GONE);
				}
			}

			tagView.numberView.setText(number);
			// The database row id is kept on the photo view so the long-press dialog can read it
			// back as text and parse it into the id to delete.
			tagView.userIconView.setTag(cursor.getInt(ID_COLUMN_INDEX));
			// The number is kept on the call icon so onClick can dial it without reading the
			// cursor.
			tagView.callView.setTag(number);

			int type = cursor.getInt(CallLogListInternal.CALL_TYPE_COLUMN_INDEX);
			long date = cursor.getLong(CallLogListInternal.DATE_COLUMN_INDEX);
			int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
			// Shown relative to now in whole minutes, so a call 90 seconds ago counts as one
			// minute ago.
			tagView.dateView.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));

			// Any type other than incoming, outgoing or missed sets no icon.
			switch (type) {
			case CallLog.Calls.INCOMING_TYPE:
				tagView.iconView.setImageDrawable(drawableIncoming);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				tagView.iconView.setImageDrawable(drawableOutgoing);
				break;
			case CallLog.Calls.MISSED_TYPE:
				tagView.iconView.setImageDrawable(drawableMissed);
				break;
			default:
				break;
			}

		}

		/**
		 * Runs only when a new row view is inflated; rows the list reuses keep their holder and
		 * listeners and only get bindView.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			RecentCallsListItemViews tagView = new RecentCallsListItemViews();

			tagView.nameView = (TextView) view.findViewById(R.id.name);
			tagView.labelView = (TextView) view.findViewById(R.id.label);
			tagView.numberView = (TextView) view.findViewById(R.id.number);
			tagView.dateView = (TextView) view.findViewById(R.id.date);
			tagView.iconView = (ImageView) view.findViewById(R.id.call_type_icon);
			tagView.userIconView = (ImageView) view.findViewById(R.id.userImage);
			tagView.callView = view.findViewById(R.id.call_icon);
			// The adapter itself handles call-icon clicks, in onClick below.
			tagView.callView.setOnClickListener(this);

			view.setTag(tagView);

			// A long press asks for confirmation before deleting just this row's call.
			view.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {

					AlertDialog.Builder dialog;
					dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.deleteThis);
					dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							try {
								// Reads the id stored by bindView; a failure anywhere from parsing
								// through the delete and refresh is caught and only logged,
								// leaving the dialog as the listener left it.
								String rowID = ((ImageView) v.findViewById(R.id.userImage)).getTag().toString();

								DBAdapter db = new DBAdapter(getActivity());
								db.open();
								db.deleteCall(Integer.parseInt(rowID));
								db.close();
								refresh();
								dialog.dismiss();
							} catch (Exception e) {
								Log.e(TAG, "Unable to refresh view");
							}
						}
					})
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {

									dialog.dismiss();
								}
							}).create().show();
					// Returning false reports the long click as not consumed.
					return false;

				}
			});

			return view;
		}

		@Override
		public void onClick(View v) {
			// Only the call icon is handled; other ids fall through.
			int id = v.getId();
			switch (id) {
			case R.id.call_icon: {
				String formattednumber = (String) v.getTag();
				MyApplication.CallHTTP checkCall;
				// "*97" is sent as "1" with an empty number; any other number is sent as "0" with
				// the number itself.
				if (formattednumber.equals("*97")) {
					checkCall = new MyApplication.CallHTTP("1", "", getActivity());
				} else {
					checkCall = new MyApplication.CallHTTP("0", formattednumber, getActivity());
				}

				// From Honeycomb on, execute runs tasks one at a time on a shared serial executor,
				// so the thread pool is named to let the call run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					checkCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				} else {
					checkCall.execute(new String[0]);
				}

				break;
			}
			default:
				break;
			}
		}

	}

}
