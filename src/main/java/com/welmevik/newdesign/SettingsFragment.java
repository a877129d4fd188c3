/*
 * Builds the Settings tab. The account and sign-out rows are shown only when the current product
 * asks for them. A tap on sign-out clears both sign-in flags, stops SipService if it runs, and
 * returns to LoginActivity. Any other row pushes its screen into realtabcontent on the back stack.
 */
package com.welmevik.newdesign;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.ProductFactory.SoftPhone;
import com.welmevik.ProductFactory.SoftPhoneFactory;
import com.welmevik.dialer.SipService;
import com.welmevik.independent.Configuration_Independent;

/**
 * The Settings tab: the settings screens, account details for products with a configuration
 * menu, and sign out for products with a sign-out button.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, container, false);
		((TextView) view.findViewById(R.id.custom_title)).setText(getString(R.string.title_settings));
		SoftPhone product = SoftPhoneFactory.getInstance().getCurrentProduct();
		// Hidden rows stay GONE, so their listeners, though set, never fire.
		view.findViewById(R.id.settingAccount).setVisibility(product.hasConfigurationMenu() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.settingSignOut).setVisibility(product.hasSignOutBtn() ? View.VISIBLE : View.GONE);
		for (int id : new int[] { R.id.settingNetwork, R.id.settingDialplan, R.id.settingAccount, R.id.settingSignOut }) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settingSignOut) {
			// Both flags are cleared in one commit. Clearing only signinpref would leave signin
			// set.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("signin", false)
					.putBoolean("signinpref", false).commit();
			// getService() is read twice, and only a non-null service is told to stop.
			if (SipService.getService() != null) {
				SipService.getService().stopSipService();
			}
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
			return;
		}
		Fragment screen;
		if (v.getId() == R.id.settingNetwork) {
			screen = new SettingFragment_Network_and_Calling();
		} else if (v.getId() == R.id.settingDialplan) {
			screen = new SettingFragment_Dialplan();
		} else {
			screen = new Configuration_Independent();
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The four animations are enter, exit, pop-enter and pop-exit, so pressing back slides the
		// screen out to the right.
		ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.slide_out_right);
		ft.replace(R.id.realtabcontent, screen);
		ft.addToBackStack(null);
		ft.commit();
	}
}
