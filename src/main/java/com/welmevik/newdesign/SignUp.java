/*
 * Shows the sign-up web page for the current product's domain in a WebView inside a single
 * fragment. The activity adds PlaceholderFragment only on a fresh start, because after recreation
 * the fragment manager restores it. The fragment's header back button steps back through the
 * WebView history first. When there is no history left, it closes this activity and opens
 * LoginActivity. A slide-in animation plays on entry and a fade and slide-out on pause.
 */
package com.welmevik.newdesign;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralalin.dialer.R;
import com.welmevik.ProductFactory.SoftPhone;
import com.welmevik.ProductFactory.SoftPhoneFactory;

public class SignUp extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// requestWindowFeature has to come before setContentView, so it is called first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		setContentView(R.layout.new_activity_sign_up);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

	/**
	 * Fragment showing the sign-up web page.
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener{

		/**
		 * Static, so the WebView reference outlives each fragment instance, and the last one
		 * inflated is the one onClick reads.
		 */
		static WebView sign_up_web_engine;
		
		Button leftHeaderButton, rightHeaderButton;
		ImageButton leftHeaderImageButton, rightHeaderImageButton;
		SharedPreferences sp;
		
		public PlaceholderFragment() {
		}

		@Override 
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			LinearLayout llLayout = (LinearLayout) inflater.inflate(R.layout.new_fragment_sign_up, container, false);
			initLayout(llLayout);
			return llLayout;

		}

		private void initLayout(LinearLayout llLayout) {
			
			TextView custom_title = (TextView)llLayout.findViewById(R.id.custom_title); 
			custom_title.setText(getString(R.string.title_activity_sign_up));
			
			leftHeaderImageButton = (ImageButton) llLayout.findViewById(R.id.leftHeaderImageButton);
			leftHeaderImageButton.setVisibility(View.VISIBLE);
			leftHeaderImageButton.setOnClickListener(this);
			
			sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

			SoftPhone softphoneProduct = SoftPhoneFactory.getInstance()
					.getCurrentProduct();
			String Domain = softphoneProduct.productDomain();
			String url = "https://" + Domain + "/SoftSwitch/breeze/signup.aspx";

			//app color without the leading "#" and alpha, passed as the page background color
			String tempbackcolor = getResources().getString(R.color.AppColor).substring(3);
			url = url+"?bc="+tempbackcolor;
			
			sign_up_web_engine = (WebView)llLayout.findViewById(R.id.sign_up_web_engine);
			sign_up_web_engine.getSettings().setJavaScriptEnabled(true);
			// A plain WebViewClient keeps link navigation inside this WebView, so canGoBack
			// reflects pages visited here.
			sign_up_web_engine.setWebViewClient(new WebViewClient());
			sign_up_web_engine.loadUrl(url);

		}
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.leftHeaderImageButton) {
				if(sign_up_web_engine.canGoBack()){
					sign_up_web_engine.goBack();
				}else{
					// The activity is finished before login starts, so back from login does not
					// return to this page.
					getActivity().finish();
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
				}
			} 
		}
		
	}
}
