/*
 * Shows the two codec priority slots and the codec currently stored for each in default shared
 * preferences, and opens SettingFragment_Codec_Options for whichever slot is tapped. Each tap
 * passes the slot number, 1 or 2, as the "position" argument, and the options screen uses it to
 * choose between the "localcodec1" and "localcodec2" keys. When the options screen is popped,
 * onResume reads both keys again so the labels match what was just saved. The tab widget stays
 * hidden while this screen is shown and becomes visible again only when the header back button
 * pops it.
 */
package com.welmevik.newdesign;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralalin.dialer.R;

public class  SettingFragment_Codec    extends Fragment implements View.OnClickListener
{
	
	/**
	 * Default shared preferences, assigned in initLayout and read again in onResume; onCreateView
	 * therefore has to run before onResume.
	 */
	SharedPreferences sp;
	Button rightHeaderButton;
	Button leftHeaderButton;
	Button priorityOne;
	Button priorityTwo;
	ImageButton rightHeaderImageButton;
	ImageButton leftHeaderImageButton;

	TextView codecTwo;
	TextView codecOne;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LinearLayout llLayout = (LinearLayout) inflater.inflate(R.layout.new_fragment_setting_codec, container, false);
		initLayout(llLayout);
		return llLayout;
	}

	private void initLayout(LinearLayout llLayout) 
	{
		TextView custom_title = (TextView) llLayout.findViewById(R.id.custom_title);
		custom_title.setText(getString(R.string.select_codec_priority));
		priorityOne = (Button) llLayout.findViewById(R.id.priorityOne);
		priorityOne.setOnClickListener(this);
		priorityTwo = (Button) llLayout.findViewById(R.id.priorityTwo);
		priorityTwo.setOnClickListener(this);
		
		leftHeaderImageButton = (ImageButton) llLayout.findViewById(R.id.leftHeaderImageButton);
		leftHeaderImageButton.setVisibility(View.VISIBLE);
		leftHeaderImageButton.setOnClickListener(this);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		codecOne = (TextView) llLayout.findViewById(R.id.codecOne);
		// With nothing stored yet, slot one shows the G729 title and slot two the G711 title.
		codecOne.setText(sp.getString("localcodec1", getString(R.string.codecG729_title)));
		codecTwo = (TextView) llLayout.findViewById(R.id.codecTwo);
		codecTwo.setText(sp.getString("localcodec2", getString(R.string.codecG711_title)));
	}

	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Hidden here and shown again only by the back-button branch of onClick.
		Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// refresh the labels, a codec may have been changed in the options screen
		codecOne.setText(sp.getString("localcodec1", getString(R.string.codecG729_title)));
		codecTwo.setText(sp.getString("localcodec2", getString(R.string.codecG711_title)));
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes any soft keyboard left open by an earlier screen.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.leftHeaderImageButton) 
		{
	        
			// Returns to the previous screen and shows the tab widget that onActivityCreated hid.
			getActivity().getSupportFragmentManager().popBackStack();
			Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
		else if(v.getId()==R.id.priorityOne)
		{
	        SettingFragment_Codec_Options codec = new SettingFragment_Codec_Options();
	        Bundle bundle = new Bundle();
	        // Slot number read by the options screen; 1 selects the "localcodec1" key.
	        bundle.putInt("position", 1);
	        codec.setArguments(bundle);
	        
			FragmentTransaction ft =getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in,android.R.anim.slide_out_right);
			// Swaps in the options screen and adds it to the back stack, so its popBackStack
			// returns here and onResume refreshes the labels.
			ft.replace(R.id.realtabcontent, codec,"DailPlanFragment");
			ft.addToBackStack(null);					
			ft.commit();
		}
		else if(v.getId()==R.id.priorityTwo)
		{
	        SettingFragment_Codec_Options codec_fragment = new SettingFragment_Codec_Options();
	        Bundle bundle = new Bundle();
	        // Same transaction as slot one except for position 2, which maps to "localcodec2".
	        bundle.putInt("position", 2);
	        codec_fragment.setArguments(bundle);
			FragmentTransaction ft =getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in,android.R.anim.slide_out_right);
			ft.replace(R.id.realtabcontent, codec_fragment,"DailPlanFragment");
			ft.addToBackStack(null);					
			ft.commit();

		}
	}

}
