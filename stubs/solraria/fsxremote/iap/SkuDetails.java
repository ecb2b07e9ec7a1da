/*
 * Part of the in-app billing stand-in (see IabHelper): a SKU's price, worked out from the amount
 * and currency that end the SKU, e.g. "...donate.2usd" costs "USD2.00".
 */
package solraria.fsxremote.iap;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkuDetails {

    final String sku;
    private final String price;

    SkuDetails(String sku) {
        this.sku = sku;
        Matcher m = Pattern.compile("(\\d+)([a-z]{3})$").matcher(sku);
        price = m.find()
                ? m.group(2).toUpperCase(Locale.ROOT) + m.group(1) + ".00"
                : "";
    }

    public String getPrice() {
        return price;
    }
}
