/*
 * Stand-in for the app store's in-app billing helper: the store can't be had here. It answers
 * unpaid: setup and the inventory query succeed, nothing is owned, and every purchase flow ends
 * unpaid, delivered on the main thread as the store's result would be. Only a test's own call to
 * payNextPurchase makes the next purchase paid. The key it is handed is never kept or printed.
 */
package solraria.fsxremote.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static boolean nextPurchasePaid = false;
    private static int orders = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For a test alone: the next purchase flow ends paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (querySkuDetails)
            for (String sku : moreSkus)
                inventory.addSkuDetails(new SkuDetails(sku));
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        mainHandler.post(new Runnable() {
            public void run() {
                if (paid)
                    listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"),
                            new Purchase(sku, "ORDER." + (++orders), extraData));
                else
                    listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "Purchase not paid"), null);
            }
        });
    }

    /** Results come straight to the listener, never through onActivityResult. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
