/*
 * Base for per-item purchase handlers; subclasses implement action, which runs with the receipt.
 */
package net.minolin.util.iap;

public abstract class YInAppPurchase {

	public YInAppItem item;
	
	public YInAppPurchase(YInAppItem item) {
		this.item=item;
	}
	
	public abstract void action(YInAppReceipt receipt, Object... args);
}
