/*
 * Lists the dial plan rules kept in default shared preferences and lets the user open, add or
 * delete them. The rules are stored as a count under "DialPlanSize" plus the indexed keys
 * "ruleName"+i, "startBy"+i and "replaceBy"+i. setScreens rebuilds dialPlanRules from those keys
 * and binds the list through RuleAdapter, which shows only each rule's name. Tapping a row opens
 * SettingFragment_Dialplan_Add with that row's index and values as arguments. The header button
 * opens the same screen with no arguments. A long press asks for confirmation, then deletes the
 * row and rewrites every indexed key so the indices stay contiguous.
 */
package com.welmevik.newdesign;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralalin.dialer.R;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment_Dialplan extends ListFragment implements View.OnClickListener {
	SharedPreferences sp;
	Button rightHeaderButton;
	ImageButton rightHeaderImageButton;
	ImageButton leftHeaderImageButton;
	/**
	 * In-memory copy of the stored rules; its indices match both the list rows and the indexed
	 * preference keys.
	 */
	List<DialPlanRule> dialPlanRules;
	 Context mContext;
	Button buttonAddDialPlanMiddle;
	Integer[] startNumbers;
	Integer[] replaceNumbers;
	ArrayList<String> ruleList;
	ImageView dialplanDefault;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout llLayout = (LinearLayout) inflater.inflate(R.layout.new_fragment_setting_dailplan, container, false);
		initLayout(llLayout);
		return llLayout;
	}

	private void initLayout(LinearLayout llLayout) {
		// The application context, not the activity, is what the adapter and the tinted image use.
		mContext = getActivity().getApplication();
		TextView custom_title = (TextView) llLayout.findViewById(R.id.custom_title);
		custom_title.setText(getResources().getString(R.string.dial_plan_setting));
		 dialplanDefault = (ImageView) llLayout.findViewById(R.id.dialplanDefault);
		 // Tints the placeholder image through ChangeBitmapColor, using the app colour resource
		 // string without its first three characters.
		 ChangeBitmapColor.getInstance(getActivity().getResources().getString(R.color.AppColor).substring(3)).changeBitmapColor(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.no_dialplan_placeholder),dialplanDefault,mContext);
		 
		leftHeaderImageButton = (ImageButton) llLayout.findViewById(R.id.leftHeaderImageButton);
		leftHeaderImageButton.setVisibility(View.VISIBLE);
		leftHeaderImageButton.setOnClickListener(this);
		 rightHeaderImageButton = (ImageButton) llLayout.findViewById(R.id.rightHeaderImageButton);
		    rightHeaderImageButton.setVisibility(View.VISIBLE);
		    rightHeaderImageButton.setOnClickListener(this);		

	}

	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		Tabbar.mTabHost.getTabWidget().setVisibility(View.GONE);
		// sp is assigned here rather than in initLayout, so setScreens can only run after this
		// line.
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
   		setScreens();
   		
        getListView().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()
        {
        	  public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id)
        	  {
        	      new AlertDialog.Builder(getActivity())
        	          .setTitle("Delete entry.")
        	          .setMessage("Are you sure you want to delete this entry?")
        	          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
        	          {
        	              public void onClick(DialogInterface dialog, int which) 
        	              {	
        	            	// pos is final so that the dialog callback still refers to the
        	            	// long-pressed row when the user confirms.
        	            	dialPlanRules.remove(pos);
        			   		SharedPreferences.Editor ed1 = sp.edit();
        			   		int dialPlanArraySize = sp.getInt("DialPlanSize", 0);
        			   		// Clears keys up to the old stored size, before that size is
        			   		// overwritten, so the index freed by the removal is dropped too. For
        			   		// example, with 3 rules and row 1 deleted, keys 0 to 2 are cleared and
        			   		// the size becomes 2. Keys 0 and 1 are then rewritten, with the old
        			   		// rule 2 now at index 1.
        			   		for(int ix= 0; ix < dialPlanArraySize; ix++)
        			   		{
        			   			ed1.remove("ruleName"+ix).commit();
        			   			ed1.remove("startBy"+ix).commit();
        			   			ed1.remove("replaceBy"+ix).commit();
        			   			

        			   		}
        			   		ed1.putInt("DialPlanSize", dialPlanRules.size()).commit();
        			   		// Reads back the size just committed, which equals
        			   		// dialPlanRules.size().
        			   		dialPlanArraySize = sp.getInt("DialPlanSize",0);
        			   		for(int ix = 0; ix < dialPlanArraySize; ix++)
        			   		{
        			   			ed1.putString("ruleName" + ix,dialPlanRules.get(ix).getPlanName()).commit();
        				   		ed1.putInt("startBy" + ix, dialPlanRules.get(ix).getPlanStart()).commit();
        				   		ed1.putInt("replaceBy" + ix, dialPlanRules.get(ix).getPlanReplace()).commit();
        			   		}
        			   		// Setting a fresh adapter over the shortened list removes the deleted
        			   		// row from the screen.
        			   		RuleAdapter adapter = new RuleAdapter(mContext, R.layout.dailplanrow, dialPlanRules);
       					    setListAdapter(adapter);
        	              }
        	          })
        	          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        	          {
        	              public void onClick(DialogInterface dialog, int which) 
        	              {
        	            	  //do nothing
        	              }
        	          })
        	          .setIcon(android.R.drawable.ic_dialog_alert)
        	          .show();
        	    // Returning true consumes the long press, so the item click listener below does
        	    // not also fire.
        	    return true;
        	  }
        });
        
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The list position serves as row_id because it matches the index used in the
				// preference keys.
				int row_id = pos;
				String name = dialPlanRules.get(pos).getPlanName();
				int startBy = dialPlanRules.get(pos).getPlanStart();
				int replaceBy = dialPlanRules.get(pos).getPlanReplace();

				SettingFragment_Dialplan_Add addFragment = new SettingFragment_Dialplan_Add();
				Bundle bundle = new Bundle();
				bundle.putInt("row_id", row_id);
				bundle.putString("name", name);
				bundle.putInt("startBy", startBy);
				bundle.putInt("replaceBy", replaceBy);
				addFragment.setArguments(bundle);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in,
						android.R.anim.slide_out_right);
				ft.replace(R.id.realtabcontent, addFragment, "SettingFragment_Dialplan_Add");
				ft.addToBackStack(null);
				ft.commit();
			}
		});
	}
	
	private void setScreens()
	{	   		
   		// A missing count reads as 0 and leaves the list empty.
   		int dialPlanArraySize = sp.getInt("DialPlanSize", 0);
   		dialPlanRules = new ArrayList<DialPlanRule>();
   		if(dialPlanArraySize > 0)
   		{
	   		for(int ix = 0; ix < dialPlanArraySize; ix++)
	   		{
	   			DialPlanRule dp = new DialPlanRule();
	   			// A missing name falls back to "No Name", and missing numbers fall back to 0; the
	   			// name is trimmed before it is stored in the rule.
	   			dp.setPlanRule(sp.getString("ruleName" + ix, "No Name").trim(), sp.getInt("startBy" + ix, 0), sp.getInt("replaceBy" + ix, 0));
	   			dialPlanRules.add(dp);
	   			
	   		}
   		}	 	   		 
	    RuleAdapter adapter = new RuleAdapter(mContext, R.layout.dailplanrow, dialPlanRules);
		// The adapter holds dialPlanRules itself, so the long-press delete can change that same
		// list.
		setListAdapter(adapter);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.leftHeaderImageButton) 
		{
			// Returns to the previous screen and shows the tab widget hidden in onActivityCreated.
			getActivity().getSupportFragmentManager().popBackStack();
			Tabbar.mTabHost.getTabWidget().setVisibility(View.VISIBLE);

		}
		else if (v.getId() == R.id.rightHeaderImageButton) 
		{
			// open the screen for adding a new rule
			SettingFragment_Dialplan_Add addFragment = new SettingFragment_Dialplan_Add();

			FragmentTransaction ft =getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out, android.R.anim.fade_in,android.R.anim.slide_out_right);
			// Unlike the row-click path, this opens the add screen without row_id or rule values.
			ft.replace(R.id.realtabcontent, addFragment,"SettingFragment_Dialplan_Add");
			ft.addToBackStack(null);					
			ft.commit();
		}
		
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes any soft keyboard left open by the add screen or an earlier screen.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	/**
	 * Binds each DialPlanRule to one row of the dailplanrow layout and shows only its name. items
	 * is the list passed to the constructor, so the fragment's dialPlanRules is read directly.
	 */
	public class RuleAdapter extends ArrayAdapter<DialPlanRule>
	{
	int layoutResourceId;    
	Context context;
	List<DialPlanRule> items;
	
	    public RuleAdapter(Context context, int layoutResourceId, List<DialPlanRule> items) 
	    {
	        super(context, layoutResourceId, items);
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.items = items;
	    }
	
	     @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	     {
	        View row = convertView;
	        DialPlanHolder holder;
	        
	        // A row is inflated and its name view cached in a holder only when no recycled view is
	        // supplied; recycled rows reuse the holder stored in their tag.
	        if(row == null)
	        {
	            LayoutInflater inflater = getActivity().getLayoutInflater();
	            row = inflater.inflate(layoutResourceId, parent, false);
	            
	            holder = new DialPlanHolder();
	            holder.name = (TextView)row.findViewById(R.id.name);
	           
	            row.setTag(holder);
	        }
	        else
	        {
	            holder = (DialPlanHolder)row.getTag();
	        }
	        
	        // Reads the rule at this list position, which matches its preference index.
	        DialPlanRule rule = items.get(position);
	        holder.name.setText(rule.getPlanName());
	        return row;
	    }
	    
	    class DialPlanHolder 
	    {
	        TextView name;
	    }
	}

/**
 * One dial plan rule: a display name, a start value and a replace value.
 */
class DialPlanRule
{
	String ruleName;
	int startWith, replaceWith;
	
	/**
	 * Sets all three fields together; setScreens calls it once for each stored index.
	 */
	void setPlanRule(String rulename, int start, int replace)
	{
		ruleName = rulename;
		startWith = start;
		replaceWith = replace;
	}
	
	
	String getPlanName()
	{
		return ruleName;
	}
	int getPlanStart()
	{
		return startWith;
	}
	int getPlanReplace()
	{
		return replaceWith;
	}
}
}
