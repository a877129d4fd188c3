/*
 * Names the DralaLin product and keeps its softswitch address in the default shared preferences
 * under "ProductIP", using the product_address string resource until one is set. The domain is
 * that same address. Initialization uses the inherited mState flag, which reads as true only when
 * it holds Boolean.TRUE, so a null flag counts as not initialized.
 */
package com.welmevik.ProductFactory;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dralalin.dialer.R;

/**
 * The DralaLin product. Its softswitch's web address is the "ProductIP" preference when set, else
 * the product's own address.
 */
public class BrandedPhone extends SoftPhone {
	private final Context context;

	public BrandedPhone(Context context) {
		this.context = context;
	}

	@Override
	public String productName() {
		return "DralaLin";
	}

	@Override
	public String productDomain() {
		return productIP();
	}

	@Override
	public String productIP() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("ProductIP",
				context.getString(R.string.product_address));
	}

	@Override
	public void setProductIP(String configIP) {
		// commit() writes synchronously, so a productIP() call made right after returns the new
		// address.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ProductIP", configIP).commit();
	}

	@Override
	public boolean isProductInitialized() {
		return Boolean.TRUE.equals(mState);
	}

	@Override
	public void setProductInitialized(Boolean productInitialized) {
		mState = productInitialized;
	}
}
