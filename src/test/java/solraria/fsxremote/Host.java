/*
 * Helpers that play the phone's and the PC's part for the tests. connectWifi uses Robolectric
 * shadows to report a connected Wi-Fi at the address given by the wifi.address setting, and tests
 * call it before building an activity. startPc starts the PC-side FsxServer with the app's own
 * port and hello string. waitFor runs the main looper while polling a condition. The remaining
 * helpers draw the window, send single touches, and read which drawable an LED shows.
 */
package solraria.fsxremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import fsxserver.FsxServer;

/** The host's part, as the phone would do it: Wi-Fi up at the address the wifi.address setting gives. */
class Host {

    static void connectWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] setting = System.getProperty("wifi.address", "127.0.0.1/8").split("/");
        InetAddress ip = InetAddress.getByName(setting[0]);
        long mask = 0xFFFFFFFFL << (32 - Integer.parseInt(setting[1]));

        // Reports a connected Wi-Fi network to ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = littleEndian(ip.getAddress());
        dhcp.netmask = littleEndian(new byte[] {(byte) (mask >> 24), (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask});
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The same address is also given through WifiInfo for code that asks the connection info
        // rather than DHCP.
        shadowOf(info).setInetAddress(ip);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static FsxServer startPc() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both values come from the app's resources, so the server listens where the app looks and
        // expects the same hello.
        return new FsxServer(app.getResources().getInteger(R.integer.app_port),
                app.getResources().getString(R.string.tcp_hello)).start();
    }

    private static int littleEndian(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** Runs the main looper until cond holds; false after ms. */
    static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        // If ms is zero or less, the loop never runs and false is returned without checking cond.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Running the main looper lets work posted to the main thread, such as UI updates,
            // happen before cond is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return true;
            // The 20 ms pause lets background threads make progress between checks.
            Thread.sleep(20);
        }
        return false;
    }

    /** Draws the activity's whole window, as the screen would show it. */
    static Bitmap drawScreen(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled only after dispatch, once the view is done with it.
        e.recycle();
    }

    static int led(ImageView v) {
        // Gives the resource id the drawable was created from, so tests can compare it with
        // R.drawable constants.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }
}
