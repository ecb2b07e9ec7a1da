package bazz.comm;

import bazz.exceptions.InvalidAdscAddress;
import bazz.signaling.I_EventListener;

/**
 * Implementations report progress through the two event sources; only Send reports success
 * directly to the caller.
 */
public interface I_Comm<ADSC> {

    // ADSC is the address type of whatever the comm connects to



    // start running the device...making preparations to make some connections
    void Start();

    // close all connections started by this comm.
    void Stop();

    // turn on and off autoishness
    void SetAutoDiscovery(boolean f);
    boolean GetAutoDiscovery();
    void SetHeilString(String hs);
    String GetHeilString();

    // autoreconnect system
    boolean GetAutoReconnect();
    void SetAutoReconnect(boolean f);

    // setup and access the address of the thing this is going to connect to
    void SetAdscAddress(ADSC addr) throws InvalidAdscAddress;
    ADSC GetAdscAddress ();

    // Manual connect - only possible once connection parameters have been established
    // (ie: adsc, tcpport, etc.)
    void Connect ();

    // push messages to other end
    // return true if successful and false is not
    boolean Send(String txtLine);

    // Stream Receiving...Event Stream
    I_EventListener<String> StreamReceivedEvent();

    I_EventListener<Boolean> ConnectionEvent();

    /**
     * Callers must handle NoSuchMethodException, thrown by an implementation that does not track
     * state.
     */
    E_CommState GetState() throws NoSuchMethodException;

    boolean isCommAvailable();

}
