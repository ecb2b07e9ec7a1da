/* Part of the in-app billing stand-in (see IabHelper): the outcome of a billing call. */
package solraria.fsxremote.iap;

public class IabResult {

    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getShortMessage() {
        return message;
    }
}
