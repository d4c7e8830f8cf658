/*
 * Plain data holder for one purchasable item: its SKU, numeric id, count and price.
 */
package net.minolin.util.iap;

public class YInAppItem {

	public String sku;
	public int  id;
	public int count;
	public float price;
	
	public YInAppItem(String sku, int id, int count, float price) {
		this.sku=sku;
		this.id=id;
		this.count=count;
		this.price=price;
	}
	
	
}
