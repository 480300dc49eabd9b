/*
 * Mutable holder for a billing id, a float price and a signature string, each set and read through
 * its own accessor; price is 0 until set.
 */
package com.ralvidor.multimedia.model;

public class InAppPurchase {

	private String mBillingId;
	private float mPrice;
	private String mSignature;

	public String getBillingId() {
		return mBillingId;
	}

	public float getPrice() {
		return mPrice;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setBillingId(String billingId) {
		this.mBillingId = billingId;
	}

	public void setPrice(float price) {
		this.mPrice = price;
	}

	public void setSignature(String sig) {
		this.mSignature = sig;
	}

}
