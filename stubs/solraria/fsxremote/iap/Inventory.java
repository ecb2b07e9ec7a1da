/* Part of the in-app billing stand-in (see IabHelper): what is owned (nothing) and the SKUs' details. */
package solraria.fsxremote.iap;

import java.util.HashMap;

public class Inventory {

    private final HashMap<String, SkuDetails> details = new HashMap<>();
    private final HashMap<String, Purchase> purchases = new HashMap<>();

    void addSkuDetails(SkuDetails d) {
        details.put(d.sku, d);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
}
