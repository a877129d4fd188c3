package com.welmevik.ProductFactory;

/**
 * The Sandals product. It has no Context, so its softswitch address is kept in a field.
 */
public class SandalsPhone extends SoftPhone {
	/**
	 * setProductIP changes this instance only; nothing here stores the value anywhere else.
	 */
	private String productIP = "softswitch.example.com";

	@Override
	public String productName() {
		return "Sandals";
	}

	@Override
	public String productDomain() {
		return productIP;
	}

	@Override
	public String productIP() {
		return productIP;
	}

	@Override
	public void setProductIP(String configIP) {
		productIP = configIP;
	}

	@Override
	public boolean isProductInitialized() {
		// A null state counts as not initialized.
		return Boolean.TRUE.equals(mState);
	}

	@Override
	public void setProductInitialized(Boolean productInitialized) {
		mState = productInitialized;
	}
}
