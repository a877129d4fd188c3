package org.jivesoftware.smackx.receipts;

/**
 * REPLACEMENT for Smack's XEP-0184 delivery receipts (missing from smackx 3.2.1): told of every
 * receipt that arrives.
 */
public interface ReceiptReceivedListener {
	void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
