package net.minolin.util.iap.googleplay;

/** Test-only access to the billing stand-in: records items as owned. */
public class Store {
    public static void own(String... skus) {
        java.util.Collections.addAll(IabHelper.OWNED, skus);
    }

    public static void reset() {
        IabHelper.OWNED.clear();
    }
}
