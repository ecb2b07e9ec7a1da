/*
 * Drives five status LEDs and an IP/port label from two event buses. setCommBus and setFsxStatBus
 * register inner listeners that map each event to a handler method, which sets LED images. The
 * LEDs form a chain: socket, ADSC, server, simulator, flight. A failure at one level turns the
 * LEDs below it black, because their state is no longer known.
 */
package solraria.fsxremote;

import android.app.Activity;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import bazz.comm.lan.E_LanComm;
import bazz.signaling.I_EventListener;
import bazz.signaling.I_Events;

class myStatusBar {
    /**
     * Handler() binds to the Looper of the thread that constructs this bar, so that thread must
     * have a Looper. The handler goes to both buses together with each listener.
     */
    Handler mHandler=new Handler();
    TextView IpPortLabel;
    ImageView SocketLed;
    ImageView AdscLed;
    ImageView SrvLed;
    ImageView FsxLed;
    ImageView FlightLed;

    /**
     * The views are looked up once, so the activity's content view must already be set. Otherwise
     * the fields are null and any later LED update fails.
     */
    myStatusBar(Activity activity) {
        SocketLed=activity.findViewById(R.id.ledSocket);
        AdscLed =activity.findViewById(R.id.ledAdsc);
        SrvLed=activity.findViewById(R.id.ledSrv);
        FsxLed=activity.findViewById(R.id.ledFsx);
        FlightLed=activity.findViewById(R.id.ledFlight);
        IpPortLabel=activity.findViewById(R.id.labelIpPort);
    }
    class processCommBus implements I_Events<E_LanComm> {

        @Override
        public void OnEvent(E_LanComm message, Object sender) {
            // Only the listed events change LEDs and every other E_LanComm value is ignored. Both
            // Wi-Fi loss variants are treated the same way.
            switch (message) {
                case SERVER_OPEN:
                    OnNetworkAvailable();
                    break;
                case WIFI_UNAVAILABLE:
                case WIFI_UNAVAILABLE_MACHINE:
                    OnNetworkUnavailable();
                    break;
                case ADSC_OK:
                    OnAdscOk();
                    break;
                case ADSC_FAIL:
                    OnAdscFail();
                    break;
                case COMM_OPEN:
                    OnTcpConnected();
                    break;
                case LAN_FAIL:
                case COMM_CLOSED:
                    OnTcpDisconnected();
                    break;
                default:
                    break;
            }
        }
    }
    public void setCommBus(I_EventListener<E_LanComm> mb){
        // Every call adds a new listener, so calling it twice makes each event run twice.
        mb.AddListener(new processCommBus(),mHandler);
    }
    /**
     * Connection and flight states are kept apart, so processFsxBus can send each group to its own
     * handler.
     */
    enum E_FsxStatus { FSX_CONNECTED,FSX_DISCONNECTED,FLIGHT_ON,FLIGHT_PAUSED,FLIGHT_OFF };
    class processFsxBus implements I_Events<E_FsxStatus> {

        @Override
        public void OnEvent(E_FsxStatus message, Object sender) {
            switch (message) {
                case FSX_CONNECTED:
                case FSX_DISCONNECTED:
                    FsxConnection(message);
                    break;
                case FLIGHT_ON:
                case FLIGHT_PAUSED:
                case FLIGHT_OFF:
                    FsxFlight(message);
                    break;
                default:
                    break;
            }
        }
    }
    public void setFsxStatBus(I_EventListener<E_FsxStatus> bus){
        // Every call adds a further listener, like setCommBus.
        bus.AddListener(new processFsxBus(), mHandler);
    }
    void OnNetworkAvailable(){
        SocketLed.setImageResource(R.drawable.frap_status_bar_led_green);
    }
    /**
     * Losing the network shows red on the socket LED and resets every LED below it to black.
     */
    void OnNetworkUnavailable(){
        SocketLed.setImageResource(R.drawable.frap_status_bar_led_red);
        AdscLed.setImageResource(R.drawable.frap_status_bar_led_black);
        SrvLed.setImageResource(R.drawable.frap_status_bar_led_black);
        FsxLed.setImageResource(R.drawable.frap_status_bar_led_black);
        FlightLed.setImageResource(R.drawable.frap_status_bar_led_black);
    }
    void OnAdscOk(){
        // A successful ADSC also marks the socket LED green, since it can only succeed with a
        // working network.
        SocketLed.setImageResource(R.drawable.frap_status_bar_led_green);
        AdscLed.setImageResource(R.drawable.frap_status_bar_led_green);
    }
    void OnAdscFail(){
        AdscLed.setImageResource(R.drawable.frap_status_bar_led_red);
    }
    void OnTcpConnected(){
        SrvLed.setImageResource(R.drawable.frap_status_bar_led_green);
    }
    void OnTcpDisconnected(){
        // Losing TCP marks the server LED red and blanks the simulator and flight LEDs. ADSC and
        // socket keep their state.
        SrvLed.setImageResource(R.drawable.frap_status_bar_led_red);
        FsxLed.setImageResource(R.drawable.frap_status_bar_led_black);
        FlightLed.setImageResource(R.drawable.frap_status_bar_led_black);
    }
    void FsxFlight(E_FsxStatus st){
        // Only the flight values reach this switch, and connection values fall through unchanged.
        switch (st){
            case FLIGHT_ON:
                FlightLed.setImageResource(R.drawable.frap_status_bar_led_green);
                break;
            case FLIGHT_PAUSED:
                // Orange marks a paused flight, between green for running and red for off.
                FlightLed.setImageResource(R.drawable.frap_status_bar_led_orange);
                break;
            case FLIGHT_OFF:
                FlightLed.setImageResource(R.drawable.frap_status_bar_led_red);
                break;
        }
    }
    void FsxConnection(E_FsxStatus st){
        switch (st){
            case FSX_CONNECTED:
                FsxLed.setImageResource(R.drawable.frap_status_bar_led_green);
                break;
            case FSX_DISCONNECTED:
                FsxLed.setImageResource(R.drawable.frap_status_bar_led_red);
                // Once the simulator is gone the flight state is unknown, so the flight LED goes
                // black.
                FlightLed.setImageResource(R.drawable.frap_status_bar_led_black);
                break;
        }
    }

}
