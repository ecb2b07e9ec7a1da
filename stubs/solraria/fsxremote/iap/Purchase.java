/* Part of the in-app billing stand-in (see IabHelper): one paid purchase. */
package solraria.fsxremote.iap;

public class Purchase {

    private final String sku, orderId, developerPayload;

    Purchase(String sku, String orderId, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
