package solraria.fsxremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static solraria.fsxremote.Host.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bazz.comm.https.HttpsPost;
import bazz.exceptions.HttpsResponseCodeError;
import bazz.util.LinearJsonDecode;
import solraria.fsxremote.iap.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    Donate donate;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The "default" preferences file holds the email the screen shows, and the tests also read
        // the payload2 and confirm_ keys from it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE);
        prefs.edit().putString("email", "pilot@example.org").commit();
        donate = Robolectric.buildActivity(Donate.class).setup().get();
        // Fails setUp if the price for the largest donation has not appeared within five seconds.
        assertTrue(waitFor(() -> donate.button3.getText().toString().endsWith("(10.00 USD)"), 5000));
    }

    /** What the donation stand-in recorded: it runs outside Robolectric's sandbox, beside the URL handler. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> posts() {
        try {
            // Loading through the system class loader reaches the class that the URL handler's
            // server fills. A copy loaded by the sandbox's own loader would have separate, empty
            // static fields.
            return (List<Map<String, String>>) Class.forName("donation.DonationServer", true,
                    ClassLoader.getSystemClassLoader()).getMethod("posts").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test at once rather than surfacing as a cast or
            // null error later.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls for up to five seconds for a post at index from or later that contains key, then
     * returns the first such post. For example, with from = 3 and posts 4 and 5 both holding key,
     * post 4 is returned.
     */
    private static Map<String, String> waitForPost(String key, int from) throws Exception {
        assertTrue(waitFor(() -> posts().stream().skip(from).anyMatch(p -> p.containsKey(key)), 5000));
        return posts().stream().skip(from).filter(p -> p.containsKey(key)).findFirst().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensWithPricesAndTheSavedEmail() {
        assertEquals("Small donation (2.00 USD)", donate.button1.getText().toString());
        assertEquals("Average donation (5.00 USD)", donate.button2.getText().toString());
        assertEquals("pilot@example.org", donate.emailInput.getText().toString());

        // Runs the pending main-thread work so the views are laid out before they are drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap is not kept; the call only makes the screen draw under native graphics mode.
        Host.drawScreen(donate);
    }

    @Test
    public void unpaidPurchasePostsTheFailure() throws Exception {
        int from = posts().size();
        // The email typed before the click is what gets saved to the preferences and sent in the
        // order request.
        donate.emailInput.setText("new@example.org");
        donate.button2.performClick();
        assertEquals("new@example.org", prefs.getString("email", ""));

        // The order request carries the product code as t and the email as e.
        Map<String, String> request = waitForPost("t", from);
        assertEquals(Donate.SKU_5USD, request.get("t"));
        assertEquals("new@example.org", request.get("e"));
        // Without payNextPurchase the purchase ends in a failure report: i carries the order id
        // and r the reason, which the toast repeats.
        Map<String, String> failure = waitForPost("r", from);
        assertEquals(String.valueOf(donate.orderId), failure.get("i"));
        assertTrue(waitFor(() -> ("Funding is not completed: " + failure.get("r")).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After a failure the button stays enabled, so the donation can be tried again.
        assertTrue(donate.button2.isEnabled());
    }

    @Test
    public void paidPurchasePostsTheConfirmation() throws Exception {
        int from = posts().size();
        // Called before the click, so this purchase ends in a confirmation post carrying p instead
        // of a failure report.
        IabHelper.payNextPurchase();
        donate.button1.performClick();

        Map<String, String> confirmation = waitForPost("p", from);
        // After a paid purchase the button is disabled, and the payload token is both shown and
        // saved under payload2.
        assertFalse(donate.button1.isEnabled());
        assertEquals(confirmation.get("p"), donate.payload2.getText().toString());
        assertEquals(confirmation.get("p"), prefs.getString("payload2", ""));
        // The confirm_ key for the product is written after the confirmation, so it is polled for
        // rather than checked at once.
        assertTrue(waitFor(() -> prefs.contains("confirm_" + Donate.SKU_2USD), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void whyOpensItsDialogAndBackStartsTheMainScreen() {
        donate.findViewById(R.id.why).performClick();
        assertEquals("Why provide email?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Back closes Donate and starts the main screen again.
        donate.onBackPressed();
        assertTrue(donate.isFinishing());
        assertEquals(Frap100.class.getName(), shadowOf(donate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linearJsonDecode() throws Exception {
        Map<String, String> m = LinearJsonDecode.toHashMap("{\"IID\":\"7\",\"PAYLOAD\":\"ab\"}");
        assertEquals("7", m.get("IID"));
        assertEquals("ab", m.get("PAYLOAD"));
        // Each input must throw JSONException: an array instead of an object, a bare key with no
        // value, and an unquoted value.
        for (String bad : new String[] {"[\"a\":\"b\"]", "{\"a\":\"b\",c}", "{\"a\":b}"}) {
            try {
                LinearJsonDecode.toHashMap(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void httpsPostThrowsOnANon200Answer() throws Exception {
        HttpsPost post = new HttpsPost("https://donation.invalid/service", "x=1");
        try {
            post.getResponseAsString();
            fail();
        } catch (HttpsResponseCodeError e) {
            assertTrue(e.getMessage().endsWith("CODE:400"));
        }
    }
}
