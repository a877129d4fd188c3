/*
 * Layout state for a single connected call. It hides the swap-call button in the ConnectedCall
 * window and removes its click handler.
 */
package com.welmevik.dialer;

import android.widget.Button;

import com.dralalin.dialer.R;

class callNormalState extends CallServiceState {
	public callNormalState(ConnectedCall cc1){
		cc=cc1;
	}

	@Override
	public void Layout() 
	{
		//hide the swap call button
		Button swapCallbtn=(Button) cc.getWindow().findViewById(R.id.swapcallwindowBtn);
		swapCallbtn.setVisibility(Button.GONE);
		swapCallbtn.setOnClickListener(null);
	}
}
