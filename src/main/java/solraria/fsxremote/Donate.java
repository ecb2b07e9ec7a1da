/*
 * Runs the donation screen, where three buttons each buy one in-app product through IabHelper, and
 * a server issues an order id and payload before each purchase. onCreate builds the request,
 * confirm and fail HTTPS endpoints, restores the saved email and starts billing setup. The setup
 * callback then queries inventory to disable items already bought and to show prices. A click
 * saves the email and fetches the order id and payload on a worker thread. launchPurchase stores
 * both in fields that the purchase listener reads to check the payload, report success or failure
 * to the server and persist the result.
 */
package solraria.fsxremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bazz.comm.https.HttpsPost;
import bazz.encrypt.Decrypt;
import bazz.exceptions.HttpsResponseCodeError;
import bazz.util.InfoLog;
import bazz.util.LinearJsonDecode;

import solraria.fsxremote.iap.IabHelper;
import solraria.fsxremote.iap.IabResult;
import solraria.fsxremote.iap.Inventory;
import solraria.fsxremote.iap.Purchase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class Donate extends Activity {

    /**
     * Payload issued by the server for the purchase in progress; the finished listener accepts a
     * purchase only if its developer payload equals this.
     */
    String payload;
    /**
     * Server order id (IID) for the purchase in progress, also passed as the request code to
     * launchPurchaseFlow and sent as i= on failure; reset to 0 after a success.
     */
    int orderId;

    InfoLog infoLog = new InfoLog(this).SetInstLogging(true);

    Button button1, button2, button3;
    TextView payload2, payload5, payload10;
    EditText emailInput;

    /**
     * request fetches IID and PAYLOAD, confirm reports a completed purchase and fail reports a
     * failed one; all three are built in onCreate.
     */
    HttpsPost request, confirm, fail;
    ProgressDialog progressDialog;

    IabHelper mHelper;

    /**
     * The inventory query, the click handlers and the switch in the purchase listener all use
     * these ids.
     */
    static final String SKU_2USD = "fsxremoteautopilot.donate.2usd";
    static final String SKU_5USD = "fsxremoteautopilot.donate.5usd";
    static final String SKU_10USD = "fsxremoteautopilot.donate.10usd";

    /**
     * Preferences file "default"; keys used here are email, the three *_donation flags,
     * payload2/5/10 and confirm_<sku>.
     */
    SharedPreferences sharedPref;

    // purchases inventory
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        // Called after the inventory query started by setup; on failure it only shows a toast,
        // leaving the buttons enabled and without prices.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {

                runOnUiThread(new Runnable() {

                    public void run() {

                        Toast.makeText(getApplicationContext(), "In-app billing info not available.", Toast.LENGTH_SHORT).show();
                    }
                });

                return;
            }

            // Each owned product disables its button and shows its stored payload, so an item
            // can't be bought twice from here.
            if (inventory.hasPurchase(SKU_2USD)) {

                button1.setEnabled(false);
                payload2.setText(inventory.getPurchase(SKU_2USD).getDeveloperPayload());
            }
            if (inventory.hasPurchase(SKU_5USD)) {

                button2.setEnabled(false);
                payload5.setText(inventory.getPurchase(SKU_5USD).getDeveloperPayload());
            }
            if (inventory.hasPurchase(SKU_10USD)) {

                button3.setEnabled(false);
                payload10.setText(inventory.getPurchase(SKU_10USD).getDeveloperPayload());
            }

            // SKU details are present because onCreate asks for them by passing true and the three
            // ids to queryInventoryAsync.
            String smallDonationPrice = inventory.getSkuDetails(SKU_2USD).getPrice();
            String averageDonationPrice = inventory.getSkuDetails(SKU_5USD).getPrice();
            String largeDonationPrice = inventory.getSkuDetails(SKU_10USD).getPrice();

            // Takes the first three characters of the first price as the currency for all three,
            // and the rest of each price as its amount; a price "USD1.99" would make the label end
            // in " (1.99 USD)".
            String currency = smallDonationPrice.substring(0, 3);
            String smallPriceValue = smallDonationPrice.substring(3);
            String averagePriceValue = averageDonationPrice.substring(3);
            String largePriceValue = largeDonationPrice.substring(3);

            // append adds to the existing label text, so each query run adds one more suffix.
            button1.append(" (" + smallPriceValue + " " + currency + ")");
            button2.append(" (" + averagePriceValue + " " + currency + ")");
            button3.append(" (" + largePriceValue + " " + currency + ")");
        }
    };

    // purchase finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

            // A null purchase, or a payload different from the one the server issued, counts as
            // failed even if billing reports success.
            boolean check = (purchase != null && payload.equals(purchase.getDeveloperPayload()));
            String mReason = check ? "" : "Payload mismatch";

            if (result.isFailure() || !check) {

                // A billing failure message replaces the mismatch reason.
                if (result.isFailure())
                    mReason = result.getShortMessage();

                // Reports the server order id kept in orderId, not the store's order id, together
                // with the reason.
                fail.setUrlParams("k=" + Decrypt.get(Repo.WKEY) + "&i=" + orderId + "&r=" + mReason);

                // The network call runs off the UI thread; an IOException is caught and nothing
                // else happens.
                new Thread(new Runnable() {

                    public void run() {

                        try {

                            fail.post();
                        }
                        catch (IOException e) {

                        }
                    }
                }).start();

                shortToast("Funding is not completed: " + mReason);
            }
            else {

                // One editor is shared by this thread and the worker below; the apply after the
                // switch persists the flags and payload at once, and the worker applies again
                // after adding the confirm_ entry.
                final SharedPreferences.Editor editor = sharedPref.edit();
                String donationType = "";

                // Only the 2USD case sets donationType; the other cases leave it empty, which
                // thankYouDialog shows as the longer message.
                switch (purchase.getSku()) {

                    case SKU_2USD:

                        donationType = "2USD";
                        button1.setEnabled(false);
                        editor.putBoolean("small_donation", true);
                        editor.putString("payload2", purchase.getDeveloperPayload());
                        payload2.setText(purchase.getDeveloperPayload());
                        // Here i= is the store's order id from the Purchase, unlike the fail
                        // report.
                        confirm.setUrlParams("k=" + Decrypt.get(Repo.WKEY) + "&i=" + purchase.getOrderId() + "&p=" + purchase.getDeveloperPayload());
                        break;

                    case SKU_5USD:

                        button2.setEnabled(false);
                        editor.putBoolean("average_donation", true);
                        editor.putString("payload5", purchase.getDeveloperPayload());
                        payload5.setText(purchase.getDeveloperPayload());
                        confirm.setUrlParams("k=" + Decrypt.get(Repo.WKEY) + "&i=" + purchase.getOrderId() + "&p=" + purchase.getDeveloperPayload());
                        break;

                    case SKU_10USD:

                        button3.setEnabled(false);
                        editor.putBoolean("large_donation", true);
                        editor.putString("payload10", purchase.getDeveloperPayload());
                        payload10.setText(purchase.getDeveloperPayload());
                        confirm.setUrlParams("k=" + Decrypt.get(Repo.WKEY) + "&i=" + purchase.getOrderId() + "&p=" + purchase.getDeveloperPayload());
                        break;
                }

                new Thread(new Runnable() {

                    public void run() {

                        try {

                            confirm.post();
                        }
                        catch (IOException e) {

                        }

                        // Written after post returns or throws IOException, so the entry holds the
                        // store order id and payload joined by a colon either way.
                        editor.putString("confirm_" + purchase.getSku(), purchase.getOrderId() + ":" + purchase.getDeveloperPayload());
                        editor.apply();
                    }
                }).start();

                editor.apply();

                // Clears the server order id once the purchase has been handled.
                orderId = 0;
                thankYouDialog(donationType);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_donate);

        // setup

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        payload2 = findViewById(R.id.payload_2);
        payload5 = findViewById(R.id.payload_5);
        payload10 = findViewById(R.id.payload_10);
        emailInput = findViewById(R.id.emailInput);

        // If any URL is malformed, all three buttons are disabled so no click reaches
        // processDonateClick, which needs request.
        try {

            request = new HttpsPost(Decrypt.get(Repo.WEB) + Decrypt.get(Repo.APPFOLDER) + Decrypt.get(Repo.REQ));
            confirm = new HttpsPost(Decrypt.get(Repo.WEB) + Decrypt.get(Repo.APPFOLDER) + Decrypt.get(Repo.CONF));
            fail = new HttpsPost(Decrypt.get(Repo.WEB) + Decrypt.get(Repo.APPFOLDER) + Decrypt.get(Repo.FAIL));
        }
        catch (MalformedURLException e) {

            button1.setEnabled(false);
            button2.setEnabled(false);
            button3.setEnabled(false);
            Toast.makeText(getApplicationContext(), "In-app billing not available at this time.", Toast.LENGTH_SHORT).show();
        }

        sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE);
        // Prefills the last email saved by processDonateClick, or nothing the first time.
        emailInput.getText().append(sharedPref.getString("email", ""));

        // in app billing service intro

        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(SKU_2USD);
        additionalSkuList.add(SKU_5USD);
        additionalSkuList.add(SKU_10USD);

        mHelper = new IabHelper(this, Decrypt.get(Repo.LICENSE));

        // Setup is asynchronous, and only a successful result leads to the inventory query; a
        // failed setup leaves the buttons disabled and without prices.
        mHelper.startSetup(new
                IabHelper.OnIabSetupFinishedListener() {

                    public void onIabSetupFinished(IabResult result) {

                        if (!result.isSuccess()) {

                            runOnUiThread(new Runnable() {

                                public void run() {

                                    Toast.makeText(getApplicationContext(), "In-app billing service not available.", Toast.LENGTH_SHORT).show();
                                }
                            });

                            button1.setEnabled(false);
                            button2.setEnabled(false);
                            button3.setEnabled(false);
                            return;
                        }

                        mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
                    }
                });
    }

    /**
     * Each click handler maps one button to its product id.
     */
    public void click_Button1(View view) {

        processDonateClick(SKU_2USD);
    }

    public void click_Button2(View view) {

        processDonateClick(SKU_5USD);
    }

    public void click_Button3(View view) {

        processDonateClick(SKU_10USD);
    }

    /**
     * Shows a progress dialog, saves the email, then asks the server for an order id and payload
     * on a worker thread; the purchase starts only when both keys come back.
     */
    void processDonateClick(final String SKU) {

        // show progress
        progressDialog = ProgressDialog.show(this, "Please wait...", "", true);

        String mEmail = emailInput.getText().toString();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", mEmail);
        editor.apply();

        // get payload from web
        request.setUrlParams("k=" + Decrypt.get(Repo.WKEY) + "&t=" + SKU + "&e=" + mEmail);

        // The request blocks, so it runs on a new thread, and its messages go through shortToast.
        new Thread(new Runnable() {

            public void run() {

                HashMap<String, String> json = new HashMap<>();

                try {
                    // The finally dismisses the progress dialog on every path, including the
                    // return after a failed or unparsable response.
                    try {

                        json = LinearJsonDecode.toHashMap(request.getResponseAsString());
                    }
                    catch (JSONException | IOException | HttpsResponseCodeError e) {

                        shortToast("Unable to perform current request.");
                        return;
                    }
                }
                finally {

                    progressDialog.dismiss();
                }

                // A valid object without both keys, such as {"IID":"7"}, is also treated as a
                // failure.
                if (!json.containsKey("IID") || !json.containsKey("PAYLOAD")) {

                    shortToast("Unable to perform current request.");
                    return;
                }

                launchPurchase(SKU, Integer.parseInt(json.get("IID")), json.get("PAYLOAD"));
            }
        }).start();
    }

    /**
     * Stores the order id and payload before starting the flow, because the finished listener
     * reads them; it is called from the worker thread, which is why the error toast goes through
     * runOnUiThread.
     */
    void launchPurchase(String SKU, int orderId, String payload) {

        this.orderId = orderId;
        this.payload = payload;

        try {

            mHelper.launchPurchaseFlow(this, SKU, orderId, mPurchaseFinishedListener, payload);
        }
        catch (IllegalStateException e) {

            runOnUiThread(new Runnable() {

                public void run() {

                    Toast.makeText(getApplicationContext(), "Unable to perform current request.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Passes activity results to IabHelper, which handles its own purchase requests; any other
     * result goes to the default handling. Returns early if the helper was never created.
     */
    protected void onActivityResult(int reqCode, int resCode, Intent data) {

        if (mHelper == null)
            return;

        if (!mHelper.handleActivityResult(reqCode, resCode, data))
            super.onActivityResult(reqCode, resCode, data);
    }

    void thankYouDialog(String donationType) {

        String mMessage_Large = "Notice the code below the button. " +
                "If you did not provide an email, store it safely - you will need it in FSX Remote 2.0 for your rewards.";
        String mMessage_Small = "You are now free of commercials.";

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle("Thank you");

        // Only the exact string "2USD" gets the short message; any other value, including an empty
        // one, gets the longer one.
        if (donationType.equals("2USD"))
            alertDialog.setMessage(mMessage_Small);
        else
            alertDialog.setMessage(mMessage_Large);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Back finishes this screen and starts a new Frap100 screen instead of using the default back
     * handling.
     */
    public void onBackPressed() {

        finish();
        startActivity(new Intent(getApplicationContext(), Frap100.class));
    }

    /**
     * Posts the toast to the UI thread, so worker threads and billing callbacks can call it.
     */
    void shortToast(final String text) {

        runOnUiThread(new Runnable() {

            public void run() {

                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Explains in a dialog why an email is asked for; the OK button only closes it.
     */
    public void whyClick(View v) {

        String warningAlert = "It will be easier for you to unlock the rewards in FSX Remote 2.0 which will be a separate app. " +
                "Also, we will let you know when 2.0 is launched.";

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle("Why provide email?");
        alertDialog.setMessage(warningAlert);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }
}
