/*
 * Wraps a purchase proof: each constructor sets either the Amazon Receipt or the Inventory,
 * leaving the other null.
 */
package net.minolin.util.iap;

import com.amazon.device.iap.model.Receipt;

import net.minolin.util.iap.googleplay.Inventory;

public class YInAppReceipt {

	public com.amazon.device.iap.model.Receipt amazonReceipt;
	public Inventory inventory;
	
	public YInAppReceipt(Inventory inventory) {
		this.inventory=inventory;
	}
	
	public YInAppReceipt(Receipt receipt) {
		this.amazonReceipt=receipt;
	}
}
