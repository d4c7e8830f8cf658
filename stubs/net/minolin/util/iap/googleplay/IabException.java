/* Stand-in for Google Play billing: a failed billing operation (see IabHelper). */
package net.minolin.util.iap.googleplay;

public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.toString());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
