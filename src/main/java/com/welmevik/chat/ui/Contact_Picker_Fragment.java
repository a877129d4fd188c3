/*
 * Shows the contacts held by the app's ContactDataSource as a name-sorted list with a search box.
 * Choosing a row replaces the picker with a ChatDetailsFragment for that contact's SIP id.
 * ContactSyncService is started when MyApplication reports no sync running. A broadcast receiver,
 * registered in onResume and unregistered in onPause, reloads the list and hides the progress
 * spinner when the sync broadcast arrives. Each row looks up the device's phone contacts by number
 * to pick its photo and to choose between the stored name and the raw number.
 */
package com.welmevik.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.contactslist.util.Utils;
import com.welmevik.dialer.ContactDataSource;
import com.welmevik.dialer.ContactModel;
import com.welmevik.dialer.ContactSyncService;
import com.welmevik.dialer.MyApplication;
import com.welmevik.imageCache.ImageLoader;
import com.welmevik.newdesign.Tabbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Contact_Picker_Fragment extends Fragment implements View.OnClickListener {

	private ImageButton rightHeaderImageButton, leftHeaderImageButton;
	private Activity activity;
	/**
	 * getDralaLinContacts replaces this with a new list, and each adapter copies it, so new data
	 * is shown only after a new adapter is built.
	 */
	private ArrayList<ContactModel> breezeList;
	private EditText searchEDTXT;
    private ListView listview;
    
    /**
     * Rebuilt in onResume and on each sync broadcast; the search TextWatcher always filters
     * whichever adapter is current.
     */
    MyListAdapter adapter;
    private ImageLoader mImageLoader;
    private BroadcastReceiver receiver;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.contact_picker_allcontacts, container,
				false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {


		super.onActivityCreated(savedInstanceState);

		((TextView) getView().findViewById(R.id.custom_title))
				.setText("Select Contact");
		activity = getActivity();
		leftHeaderImageButton = (ImageButton) getView().findViewById(
				R.id.leftHeaderImageButton);
		leftHeaderImageButton.setVisibility(View.VISIBLE);
		leftHeaderImageButton.setOnClickListener(this);
		rightHeaderImageButton = (ImageButton) getView().findViewById(
				R.id.rightHeaderImageButton);
		rightHeaderImageButton.setImageResource(R.drawable.ic_action_refresh);
		rightHeaderImageButton.setVisibility(View.VISIBLE);
		rightHeaderImageButton.setOnClickListener(this);

		searchEDTXT = (EditText) getView().findViewById(R.id.editText1);
		listview = (ListView) getView().findViewById(R.id.listView1);
		breezeList = new ArrayList<ContactModel>();
		// Fills breezeList only; the adapter that shows it is built in onResume, which runs after
		// this.
		getDralaLinContacts();

		listview.setTextFilterEnabled(true);

		searchEDTXT.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit re-filters by a case-insensitive substring of the contact name; an
				// empty box restores the full list.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Any other action reaching this receiver is ignored.
		receiver = new BroadcastReceiver() {


		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
	
		         // The action string must match the IntentFilter registered in onResume. The adapter is
		         // rebuilt because getDralaLinContacts assigns a new list to breezeList, and the
		         // old adapter would keep showing the previous list.
		         if(action.equals("com.welmevik.dialer.custom.intent.action.CONTACT_SYNC")){
		        	 	
		        	    getDralaLinContacts();
		            
		            	adapter = new MyListAdapter(activity, R.layout.contact_picker_list_row, breezeList);
			            listview.setAdapter(adapter);
			            
			            // Ends the busy state set by onResume or the refresh button: the spinner
			            // hides and refresh can be pressed again.
			            ProgressBar pb = (ProgressBar)getView().findViewById(R.id.progressBar);
			            pb.setVisibility(View.GONE);
			            rightHeaderImageButton.setVisibility(View.VISIBLE);
		         }
		         	
		    }

		};
		
		
		mImageLoader = new ImageLoader(getActivity());
		
		
		// MyApplication.isContactSyncActive keeps a second sync from starting while one is
		// running.
		if(!MyApplication.isContactSyncActive)
		{
			Intent intent = new Intent(getActivity(),ContactSyncService.class);
			getActivity().startService(intent);
		}
		
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Any exception from unregistering, for example when the receiver is not registered, is
		// ignored so pausing continues.
		try{
			
			getActivity().unregisterReceiver(receiver);
		}catch(Exception e){}
		
		
	}
	
	
	@Override
	public void onResume() {

		
		super.onResume();

		// Registered while the picker is in front; onPause unregisters it.
		IntentFilter filter = new IntentFilter("com.welmevik.dialer.custom.intent.action.CONTACT_SYNC");
		getActivity().registerReceiver(receiver, filter);

		// The tab bar stays hidden while the picker is shown.
		Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
		
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
		// When a sync is already running, the spinner shows and refresh is hidden until the sync
		// broadcast arrives.
		if(MyApplication.isContactSyncActive){
			ProgressBar pb = (ProgressBar)getView().findViewById(R.id.progressBar);
			pb.setVisibility(View.VISIBLE);
			rightHeaderImageButton.setVisibility(View.GONE);
		}
		
		// Built from breezeList as it stands, so contacts loaded while paused appear on return.
		adapter = new MyListAdapter(activity, R.layout.contact_picker_list_row, breezeList);
        listview.setAdapter(adapter);

	}

	


	/**
	 * Reads every contact from ContactDataSource, copies id, name, number, number type and SIP id
	 * into new ContactModel objects, then sorts them by name. With no contacts, breezeList stays a
	 * new empty list.
	 */
	public void getDralaLinContacts()
	{
		breezeList = new ArrayList<ContactModel>();
		
		ContactDataSource cD = new ContactDataSource(getActivity());

		// The source is opened for the single getAllContacts read and closed right after it,
		// before the list is used.
		cD.open();

		List<ContactModel> list = cD.getAllContacts();

		cD.close();

	    if(list.size()>0){
	    	
	        for(int i=0;i<list.size();i++){
	           
	            ContactModel contactinfo = new ContactModel();
	            contactinfo.setcontactid(list.get(i).getcontactid());
	            contactinfo.setname(list.get(i).getname());
	            contactinfo.setnumber(list.get(i).getnumber());	            
	            contactinfo.setnumbertype(list.get(i).getnumbertype());	            
	            contactinfo.setsipid(list.get(i).getsipid());	            
		    	
	            breezeList.add(contactinfo);
	      }
	    
	   	Collections.sort(breezeList,new CustomComparator());
	    
	    
   }
   
}



	
	/**
	 * Column 0 is the photo URI when Utils.hasHoneycomb() is true, otherwise the row _ID; column 1
	 * is the display name. fetchPhotoId reads them by these positions.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
		Utils.hasHoneycomb() ? Phone.PHOTO_URI : Phone._ID,
			Phone.DISPLAY_NAME

	};
	
	/**
	 * Returns {column 0, display name} for the device contact matching phoneNumber, or null when
	 * none matches. "*97" skips the query and returns an empty photo with the name "Voicemail".
	 */
	String[] fetchPhotoId(Activity activity, String phoneNumber){
		String[] photoId_name = null;
		Cursor namePhoneCursor = null;

		if(phoneNumber.equals("*97")){
			photoId_name = new String[]{"", "Voicemail"};
		}else{
			// The number is URI-encoded so characters such as '#' or spaces stay inside one path
			// segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

		namePhoneCursor = activity.getContentResolver().query(uri, PHOTO_BITMAP_PROJECTION, null, null, "display_name ASC");

		// Only the first row is used; with display_name ASC, a number shared by several contacts
		// yields the alphabetically first name.
		if(namePhoneCursor.moveToFirst()){
			photoId_name = new String[]{namePhoneCursor.getString(0), namePhoneCursor.getString(1)}; 

			}
		namePhoneCursor.close();
		}

		return photoId_name;

	}




	/**
	 * Holds two lists: allContact, the full set filtered from, and contactListTobeFilterd, the
	 * current result that getView and clicks index into.
	 */
	public class MyListAdapter extends ArrayAdapter<ContactModel> {

		 private LayoutInflater inflater = null;

		 private ArrayList<ContactModel> contactListTobeFilterd;

		 private ArrayList<ContactModel> allContact;

		 private Context context;

	 
		 private ContactFilter filter;

		 /**
		  * The contacts are copied into separate lists, the adapter's own included, so filtering
		  * leaves the given list whole. Filtering only replaces contactListTobeFilterd, so
		  * allContact always holds the full unfiltered set.
		  */
		 public MyListAdapter(Context _context, int textViewResourceId, ArrayList<ContactModel> _contactList) {

		  // The superclass gets its own copy, which publishResults clears and refills so getCount
		  // matches the filtered list.
		  super(_context, textViewResourceId, new ArrayList<ContactModel>(_contactList));

		  context = _context;

		  this.contactListTobeFilterd = new ArrayList<ContactModel>();

		  this.allContact = new ArrayList<ContactModel>();

		  allContact.addAll(_contactList);

		  contactListTobeFilterd.addAll(_contactList);

		  inflater = (LayoutInflater) context

		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		 }

		 
		 /**
		  * One ContactFilter is created on first use and reused for later searches.
		  */
		 @Override

		 public Filter getFilter() {

		  if (filter == null) {

		   filter = new ContactFilter();

		  }

		  return filter;
		  

		 }



		 /**
		  * Recycles row views through the ViewHolder stored in the view's tag, and runs a phone
		  * lookup for each bound row.
		  */
		 @Override

		 public View getView(final int position, View convertView, ViewGroup parent) {

			 ViewHolder holder = null;
			 
			 Log.d("Contact_Picker", "Contact Position = "+position);
		  if (convertView == null) {

		   convertView = inflater.inflate(R.layout.contact_picker_list_row, null);

		   holder = new ViewHolder();
		   
		   holder.text1 = (TextView)convertView.findViewById(android.R.id.text1);
		   holder.text2 = (TextView)convertView.findViewById(android.R.id.text2); 
		   holder.icon = (ImageView)convertView.findViewById(android.R.id.icon);		   
		   holder.container = (RelativeLayout)convertView.findViewById(R.id.container);

		   convertView.setTag(holder);

		  } else {

		   holder = (ViewHolder) convertView.getTag();
		   

		  }

		 
		  // position indexes the current filtered list, not allContact.
		  ContactModel contact = contactListTobeFilterd.get(position);
		  
		  Log.d("Contact_Picker", "Contact phone = "+contact.getnumber());
		  
		   String[] info = fetchPhotoId(getActivity(), contact.getnumber());

		   // A row with a matching device contact shows its photo and the stored name; a row
		   // without one shows no photo and the number instead.
		   if(info != null){
			   mImageLoader.DisplayContactImage(info[0], holder.icon);
			   holder.text1.setText(contact.getname());
			   
		   }else{
			   mImageLoader.DisplayContactImage(null, holder.icon);
			   holder.text1.setText(contact.getnumber());
			   
		   }
		   
		   // The position is kept on the container and the listener is replaced on each bind, so a
		   // recycled view opens its current row, not an earlier one.
		   holder.container.setTag(position);
		   holder.container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					
					ContactModel contact = contactListTobeFilterd.get(position);
					
	    	    	String sip_number = contact.getsipid(); 
	    	    	
					FragmentManager fragManager = getActivity().getSupportFragmentManager();
					// The picker is popped first, so Back from the chat returns to the screen that
					// opened the picker, not to the picker.
					fragManager.popBackStack();
					
					Fragment afragment = new ChatDetailsFragment();
            		Bundle bundle = new Bundle();
            		// ChatDetailsFragment receives the SIP id under the key
            		// "remotePartySipNumber".
            		bundle.putString("remotePartySipNumber", sip_number);
          
            		afragment.setArguments(bundle);
            		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right);
            		ft.replace(R.id.realtabcontent,afragment, "ChatFragment");
            		ft.addToBackStack(null);
            		ft.commit();
				}
			});

		  return convertView;

	 }

	 /**
	  * Runs performFiltering off the UI thread and publishResults on it, as Filter does.
	  */
	 private class ContactFilter extends Filter {

		  @Override
		  
	     protected FilterResults performFiltering(CharSequence constraint) {

		   constraint = constraint.toString().toLowerCase();

		   FilterResults result = new FilterResults();

		   // An empty query returns allContact itself, so every contact shows.
		   if (constraint != null && constraint.toString().length() > 0) {

		    ArrayList<ContactModel> filteredContact = new ArrayList<ContactModel>();

		 

		    for (int i = 0, l = allContact.size(); i < l; i++) {

		    	ContactModel ob = allContact.get(i);

		     String name = ob.getname();

		     

		     // Case-insensitive match: the query "an" becomes "an" and matches "Dan" and "ANNA"
		     // but not "Bob".
		     if (name.toLowerCase().contains(constraint))
		      filteredContact.add(ob);

		    }

		    result.count = filteredContact.size();

		    result.values = filteredContact;

		   } else {

		    synchronized (this) {

		     result.values = allContact;

		     result.count = allContact.size();

		    }

		   }

		   return result;

		  }

		  @Override

		  protected void publishResults(CharSequence constraint,FilterResults results) {

		   // Replaces the list used by getView, then refills the ArrayAdapter's own copy so both
		   // agree on size and order.
		   contactListTobeFilterd = (ArrayList<ContactModel>) results.values;

		   notifyDataSetChanged();

		   clear();

		   for (int i = 0, l = contactListTobeFilterd.size(); i < l; i++)

		   add(contactListTobeFilterd.get(i));

		   // Forces the ListView to rebind every visible row against the new list.
		   notifyDataSetInvalidated();

		  }

		 }

		/**
		 * Caches the row's views so recycled rows skip findViewById.
		 */
		class ViewHolder{
			TextView text1;
			TextView text2;
			ImageView icon;
			RelativeLayout container;
		}

		}


	// This "CustomComparator" class has been created just to feed the
	// "Collections.sort" method with an instance of a class which implements
	// the "Comparator" interface.
	public class CustomComparator implements Comparator<ContactModel> {
		// We have to @Override the "compare" method because we are
		// implementing the "Comparator" interface
		@Override
		public int compare(ContactModel lhs, ContactModel rhs) {
			// String.compareTo is case-sensitive, so uppercase initials sort first: "Zoe" comes
			// before "adam".
			return lhs.getname().compareTo(rhs.getname());
		}
	}


	/**
	 * Left header pops the picker; right header starts a sync only if none is active and then
	 * shows the spinner, hiding refresh until the sync broadcast restores it.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftHeaderImageButton) {
			getActivity().getSupportFragmentManager().popBackStack();
			
		}else if (v.getId() == R.id.rightHeaderImageButton) {
			

			if(!MyApplication.isContactSyncActive)
			{
				Intent intent = new Intent(getActivity(),ContactSyncService.class);
				getActivity().startService(intent);
			}
			
			
			ProgressBar pb = (ProgressBar)getView().findViewById(R.id.progressBar);
			pb.setVisibility(View.VISIBLE);
			rightHeaderImageButton.setVisibility(View.GONE);
			
        }
		

	}

}
