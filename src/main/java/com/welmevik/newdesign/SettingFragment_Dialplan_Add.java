/*
 * Lets the user add a dial-plan rule or edit an existing one, storing rules in the default
 * SharedPreferences as indexed keys ruleName, startBy and replaceBy plus a count under
 * DialPlanSize. When the arguments carry row_id, the form is prefilled and saving overwrites that
 * index. Otherwise saving appends at index DialPlanSize and raises the count. After either path,
 * setDialplans reloads every rule, sorts them by start value and rewrites them, then the fragment
 * pops itself. Views are bound in onCreateView and sp in onActivityCreated, so onClick relies on
 * both having run.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralalin.dialer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingFragment_Dialplan_Add extends Fragment implements View.OnClickListener{

	EditText ruleName, startby, replaceby;
	Button leftHeaderButton, rightHeaderButton;
	ImageButton leftHeaderImageButton, rightHeaderImageButton;
	
	SharedPreferences sp;
	String name;
	/**
	 * row_id stays -1 while adding a new rule; any other value is the stored index of the rule
	 * being edited.
	 */
	int startBy, replaceBy, row_id=-1;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LinearLayout llLayout = (LinearLayout) inflater.inflate(R.layout.new_fragment_setting_dialplan_add, container, false);

		initLayout(llLayout);
		return llLayout;
	}
	private void initLayout(LinearLayout llLayout) {
		TextView custom_title = (TextView) llLayout.findViewById(R.id.custom_title);
		custom_title.setText(getString(R.string.setting_aboutus));
		
		ruleName = (EditText) llLayout.findViewById(R.id.ruleName);
		startby = (EditText) llLayout.findViewById(R.id.startby);
		replaceby = (EditText) llLayout.findViewById(R.id.replaceby);
		
		leftHeaderImageButton = (ImageButton)llLayout.findViewById(R.id.leftHeaderImageButton);
		leftHeaderImageButton.setVisibility(View.VISIBLE);
		leftHeaderImageButton.setOnClickListener(this);
		
		rightHeaderButton = (Button)llLayout.findViewById(R.id.rightHeaderButton);
		rightHeaderButton.setText(getString(R.string.save));
		rightHeaderButton.setVisibility(View.VISIBLE);
		rightHeaderButton.setOnClickListener(this);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	// The tab bar is hidden while this form is shown; the back button makes it visible again.
	Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Bundle bundle = getArguments();
		// Edit mode starts only when the bundle holds row_id; otherwise the fields stay empty and
		// row_id keeps -1.
		if (bundle!=null) {
		if(bundle.containsKey("row_id")){
			row_id = bundle.getInt("row_id");
			name = bundle.getString("name");
			startBy = bundle.getInt("startBy");
			replaceBy = bundle.getInt("replaceBy");

			ruleName.setText(name);
			// Concatenating with an empty string shows the int as decimal text, so 44 becomes
			// "44".
			startby.setText(startBy+"");
			replaceby.setText(replaceBy+"");
		}
		}
	}
	
	/**
	 * Reads all stored rules into a list, sorts them with DialPlanComparator and writes them back
	 * under the same indices, so DialPlanSize is unchanged while a rule's index can move.
	 */
	void setDialplans(){
		
		int dialPlanArraySize = sp.getInt("DialPlanSize", 0);
		List<DialPlanRule> dialPlanRules = new ArrayList<DialPlanRule>();
		
		DialPlanRule dp;
		// With no stored rules nothing is read or written.
		if(dialPlanArraySize>0){
			for (int ix = 0; ix < dialPlanArraySize; ix++) {
				
				dp = new DialPlanRule();
				// A missing name falls back to "No Name" and missing numbers to 0; the name is
				// trimmed on reload.
				dp.setPlanRule(sp.getString("ruleName" + ix, "No Name").trim(), 
						sp.getInt("startBy" +ix,0), sp.getInt("replaceBy"+ix,0));
				dialPlanRules.add(dp);	
			}
			
			// This sort orders rules by start value from high to low, so starts 4, 44, 0 are
			// stored as 44, 4, 0; Collections.sort is stable, so equal starts keep their order.
			Collections.sort(dialPlanRules, new DialPlanComparator());
			
			SharedPreferences.Editor editor = sp.edit();
				
			for(int ix = 0; ix < dialPlanArraySize; ix++){
				
				editor.putString("ruleName"+ix,
						dialPlanRules.get(ix).getPlanName());
				editor.putInt("startBy"+ix,
						dialPlanRules.get(ix).getPlanStart());
				editor.putInt("replaceBy"+ix,
						dialPlanRules.get(ix).getPlanReplace());
			}

			editor.commit();
			
		}
	}

	/**
	 * Holds one rule's name, start value and replacement value while the list is sorted.
	 */
	class DialPlanRule {
		
		String ruleName;
		int startWith;
		int replaceWith;
		
		DialPlanRule(){
		}

		void setPlanRule(String rulename, int start, int replace ){
			
			ruleName = rulename;
			startWith = start;
			replaceWith = replace;
			
		}
		
		String getPlanName(){
			return ruleName;
		}
		
		int getPlanStart(){
			return startWith;
		}
		
		int getPlanReplace(){
			return replaceWith;
		}
	}

	public class DialPlanComparator implements Comparator<DialPlanRule>{
		 
	     @Override
	     public int compare(DialPlanRule left, DialPlanRule right) {
	    	 
	         // Returns -1 when left has the larger start, which puts larger starts first.
	         return left.startWith > right.startWith ? -1 : (left.startWith < right.startWith) ?1:0 ;
	     }
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.leftHeaderImageButton) {
			getActivity().getSupportFragmentManager().popBackStack();
			Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		} 
		else if (v.getId()==R.id.rightHeaderButton) {
			if (checkFields()) {
				// A valid row_id overwrites that rule's keys in place; -1 appends a new rule.
				if (row_id!=-1) {
					String name = ruleName.getText().toString();
					String strt = startby.getText().toString().trim();
					String rep = replaceby.getText().toString().trim();
					int startWith = 0, replaceWith = 0;
					// An empty field is stored as 0. checkFields lets one of start and replace be
					// empty. Values are kept as int, so leading zeros are dropped: "0044" is saved
					// as 44; the fields take at most nine digits, so every value fits.
					if (!strt.equals("")) {
						startWith = Integer.parseInt(strt);
					}
					if (!rep.equals("")) {
						replaceWith = Integer.parseInt(rep);
					}
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("ruleName" + row_id,
							name);
					editor.putInt("startBy" + row_id, startWith);
					editor.putInt("replaceBy" + row_id, replaceWith);
					editor.apply();
					sp.edit().commit();
				} else {
					// The new rule goes at index DialPlanSize, so with three rules stored it is
					// written as index 3 and the count becomes 4.
					int dialPlanArraySize = sp.getInt("DialPlanSize", 0);
					String name = ruleName.getText().toString();
					String strt = startby.getText().toString().trim();
					String rep = replaceby.getText().toString().trim();
					int startWith = 0, replaceWith = 0;
					if (!strt.equals("")) {
						startWith = Integer.parseInt(strt);
					}
					if (!rep.equals("")) {
						replaceWith = Integer.parseInt(rep);
					}
					
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("ruleName" + dialPlanArraySize,
							name);
					editor.putInt("startBy" + dialPlanArraySize, startWith);
					editor.putInt("replaceBy" + dialPlanArraySize, replaceWith);
					editor.putInt("DialPlanSize", dialPlanArraySize + 1);
					editor.apply();
					sp.edit().commit();
				}
				// Sorting after the write means a saved rule ends up at the position set by its
				// start value, not at the index it was written to.
				setDialplans();
				getActivity().getSupportFragmentManager().popBackStack();
				
			}
		}
	}
	
	/**
	 * Passes when the trimmed name is non-empty and at least one of start or replace has text. On
	 * failure it flags an empty name and an empty start; for example name "Home" with both numbers
	 * empty flags only the start field.
	 */
	private boolean checkFields() {
		boolean check = false;
		String rulenameString = ruleName.getText().toString().trim();
		String startString = startby.getText().toString().trim();
		String replaceString = replaceby.getText().toString().trim();

		if (rulenameString.length() > 0
				&& (startString.length() > 0 || replaceString.length() > 0)) {
			check = true;
		} else {
			if (rulenameString.length() == 0)
				ruleName.setError("Name cannot be empty.");
			else
				ruleName.setError(null);

			if (startString.length() == 0)
				startby.setError("Start value cannot be empty.");
			else
				startby.setError(null);

		}
		return check;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard each time the fragment resumes; getView is set by then, since
		// onCreateView returned the layout.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
}
