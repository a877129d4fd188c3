/*
 * Shows three option buttons and a back button. Tapping an option stores that button's label as
 * CallLicenseTypeLocal, and every tap then pops this screen off the back stack.
 */
package com.welmevik.newdesign;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dralalin.dialer.R;

/**
 * Lets a user whose licence is "Both" call with or without the PIN: stores the choice as
 * CallLicenseTypeLocal, then closes.
 */
public class SettingFragment_Calling_Options extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calling_options, container, false);
		((TextView) view.findViewById(R.id.custom_title)).setText("Calling options");
		view.findViewById(R.id.leftHeaderImageButton).setVisibility(View.VISIBLE);
		// All four views share this one listener, and onClick tells them apart by id.
		for (int id : new int[] { R.id.leftHeaderImageButton, R.id.optionBoth, R.id.optionPin, R.id.optionPinless }) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The stored value is the button's visible text, so changing a label in the layout changes
		// what gets saved. The back button only closes the screen.
		if (v.getId() != R.id.leftHeaderImageButton) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putString("CallLicenseTypeLocal", ((Button) v).getText().toString()).commit();
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
