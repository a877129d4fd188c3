package com.welmevik.ProductFactory;

import android.content.Context;

/**
 * The manual product: no sign-in with the softswitch, the account is entered in the configuration
 * screen.
 */
public class GenericPhone extends BrandedPhone {

	public GenericPhone(Context context) {
		super(context);
	}

	@Override
	public String productName() {
		return "MySoftphone";
	}

	/**
	 * INDEPENDENT means the account comes from the configuration menu, not from a softswitch
	 * sign-in.
	 */
	@Override
	public String getLoginType() {
		return "INDEPENDENT";
	}

	@Override
	public boolean hasConfigurationMenu() {
		return true;
	}
}
