/*
 * Configures the LanComm base for this app: recognition on with a recognition time of 15,
 * automatic reconnect and discovery, and a hello string and port read from resources. SendStruct
 * packs three strings into an array and passes it to SendJoined.
 */
package solraria.fsxremote;

import android.content.Context;

import bazz.exceptions.InvalidAdscAddress;
import bazz.util.InfoLog;
import bazz.util.Msg;
import bazz.util.MyApp;

public class FsxrLanComm extends bazz.comm.lan.LanComm {
    
    InfoLog infoLog = new InfoLog(this).SetInstLogging(false);

    FsxrLanComm() {
        
        super(MyApp.getAppContext());
        
        super.SetLogging(false);
        // set communication parameters
        Context mCont = MyApp.getAppContext();
        SetRecognition(true);
        SetRecogTime(15);
        SetAutoReconnect(true);
        SetAutoDiscovery(true);
        
        SetHeilString(mCont.getResources().getString(R.string.tcp_hello));           // tcp connection hello string
        try {
            SetAdscAddress(mCont.getResources().getInteger(R.integer.app_port));     // app port
        } catch (InvalidAdscAddress address) {
            // This instance has logging turned off, so only the toast is visible when the port is
            // rejected.
            infoLog.e("Invalid ADSC port.");
            Msg.LongToast("Invalid ADSC port.");
            ((Frap100)mCont).onDestroy();
        }
    }
    
    public boolean SendStruct(String where, String kind, String extra) {

        String[] strings = new String[]{where, kind, extra};
        return SendJoined(strings);
    }
}
