package bazz.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports connectivity for the one network type fixed at construction.
 */
public class LinkSensor {
    public enum NetworkTypes {
        WIFI(ConnectivityManager.TYPE_WIFI),
        BLUETOOTH(ConnectivityManager.TYPE_BLUETOOTH),
        DUMMY(ConnectivityManager.TYPE_DUMMY),
        ETHERNET(ConnectivityManager.TYPE_ETHERNET),
        MOBILE(ConnectivityManager.TYPE_MOBILE),
        MOBILE_DUN(ConnectivityManager.TYPE_MOBILE_DUN),
        MOBILE_HIPRI(ConnectivityManager.TYPE_MOBILE_HIPRI),
        MOBILE_MMS(ConnectivityManager.TYPE_MOBILE_MMS),
        MOBILE_SUPL(ConnectivityManager.TYPE_MOBILE_SUPL),
        VPN(ConnectivityManager.TYPE_VPN),
        WIMAX(ConnectivityManager.TYPE_WIMAX)
        ;

        private int type;
        NetworkTypes(int t)
        {
            type=t;
        }
    }



    // Only tells whether a network of the given type is connected,
    //  not whether it is the LAN we're looking for
    private NetworkTypes networkType;
    private ConnectivityManager cm;

    public LinkSensor(Context context, NetworkTypes netType)
    {
        networkType = netType;
        // The application context is kept so the sensor does not hold an activity alive.
        cm = (ConnectivityManager)context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    // null when there is no network of this type
    public Boolean Check()
    {
        // getNetworkInfo gives null for a type the device lacks, so Check has three outcomes:
        // connected, not connected, or unknown.
        NetworkInfo netInfo = cm.getNetworkInfo(networkType.type);
        // Callers must test for null before unboxing the result, or they get a
        // NullPointerException.
        if(netInfo == null)
        {
            return null;
        }
        else
        {
            return netInfo.isConnected();
        }
    }
}
