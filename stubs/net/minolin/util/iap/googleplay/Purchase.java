/* Stand-in for Google Play billing: one owned item (see IabHelper). */
package net.minolin.util.iap.googleplay;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
