/*
 * Lets the user choose G729 or G711 for one priority slot and stores that codec's display title
 * under "localcodec1" or "localcodec2" in default shared preferences. The slot comes from the
 * "position" argument, 1 or 2. Every click, the back button included, then calls buildDefaultCodec
 * and pops back to the previous screen. buildDefaultCodec reads both slots and reduces them to one
 * Consts.CodecSelection value. It stores that value's priority code under "defaultcodec" and
 * passes it to SipService. A position other than 1 or 2 stores nothing but still recomputes the
 * combined value.
 */
package com.welmevik.newdesign;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.dialer.Consts;
import com.welmevik.dialer.SipService;

public class  SettingFragment_Codec_Options    extends Fragment implements View.OnClickListener
{
	
	SharedPreferences sp;
	Button rightHeaderButton;
	Button leftHeaderButton;
	Button G711;
	Button G729;
	ImageButton rightHeaderImageButton;
	ImageButton leftHeaderImageButton;
	/**
	 * Slot being edited, read from the arguments in onActivityCreated; it is 0 when the argument
	 * is missing.
	 */
	int position;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LinearLayout llLayout = (LinearLayout) inflater.inflate(R.layout.new_fragment_setting_codec_options, container, false);
		initLayout(llLayout);
		return llLayout;
	}

	private void initLayout(LinearLayout llLayout) 
	{
		TextView custom_title = (TextView) llLayout.findViewById(R.id.custom_title);
		custom_title.setText(getString(R.string.select_codec_options));
		G729 = (Button) llLayout.findViewById(R.id.G729);
		G729.setOnClickListener(this);
		G711 = (Button) llLayout.findViewById(R.id.G711);
		G711.setOnClickListener(this);
		leftHeaderImageButton = (ImageButton) llLayout.findViewById(R.id.leftHeaderImageButton);
		leftHeaderImageButton.setVisibility(View.VISIBLE);
		leftHeaderImageButton.setOnClickListener(this);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
        position = getArguments().getInt("position", 0);
		Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) 
	{
		// An editor is made on every click, but only the codec-button branches use it.
		SharedPreferences.Editor editor = sp.edit();

		if (v.getId() == R.id.leftHeaderImageButton) 
		{
			// back: nothing to store, just rebuild and close
		}
		else if(v.getId()==R.id.G729)
		{
			if (position==1)
			{
				// commit stores the title before buildDefaultCodec reads both slots back below.
				editor.putString("localcodec1", getString(R.string.codecG729_title))
				.commit();
			} else if (position == 2) {
				editor.putString("localcodec2", getString(R.string.codecG729_title))
						.commit();
			}
		}
		else if(v.getId()==R.id.G711)
		{
			if (position==1)
			{
				editor.putString("localcodec1", getString(R.string.codecG711_title))
				.commit();
			} else if (position == 2) {
				editor.putString("localcodec2", getString(R.string.codecG711_title))
						.commit();
			}
		}
		
		// Runs after any write so the combined value reflects the new choice; it also runs on
		// back, when nothing changed.
		buildDefaultCodec();
		getActivity().getSupportFragmentManager().popBackStack();
		Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
	}
	
	void buildDefaultCodec() {
		// Here an unset slot counts as G711, so with nothing stored the result is NOG729.
		String currentCodec = sp.getString("localcodec1",getString(R.string.codecG711_title));
		String otherCodec = sp.getString("localcodec2",getString(R.string.codecG711_title));
		
		// Compares case-insensitively with the G729 title; any other stored string counts as not
		// G729.
		boolean currentIsG729 = currentCodec.equalsIgnoreCase(getString(R.string.codecG729_title));
		boolean otherIsG729 = otherCodec.equalsIgnoreCase(getString(R.string.codecG729_title));
		
		Consts.CodecSelection defaultcodec = Consts.CodecSelection.NOG729;
		// The four branches cover every combination of the two flags. For example, slot one G729
		// and slot two G711 gives G729FIRST, and the reverse gives G729SECOND.
		if(!currentIsG729 && !otherIsG729)
		{
			defaultcodec = Consts.CodecSelection.NOG729;
		}
		else if(currentIsG729 && !otherIsG729)
		{
			defaultcodec = Consts.CodecSelection.G729FIRST;
		}
		else if(!currentIsG729 && otherIsG729)
		{
			defaultcodec = Consts.CodecSelection.G729SECOND;
		}
		else if(currentIsG729 && otherIsG729)
		{
			defaultcodec = Consts.CodecSelection.ALLG729;
		}
		
		SharedPreferences.Editor e = sp.edit();
		e.putInt("defaultcodec", defaultcodec.getPriorityCode())
		.commit();
		
		// Passes the same code just stored to the service instance returned by
		// SipService.getService.
		SipService.getService().switchCodecs(defaultcodec.getPriorityCode());
		
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

}
