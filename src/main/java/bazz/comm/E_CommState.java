package bazz.comm;

/**
 * One enum covers lifecycle, link, auto-discovery and connection states, so a single value reports
 * only one of these aspects at a time.
 */
public enum E_CommState {
    INIT_STATE,

    // Communication system is picking up ques
    //  and getting stuff done
    RUNNING,

    // Communication system has been emptied
    //  the resources have been released to a large
    //  degree and the communication system is ready to start
    //  on short notice...
    STOPPED,
    

    // Link availability
    LINK_AVAILABLE,
    LINK_UNAVAILABLE,
    LINK_FAIL,



    // AutoDiscovery availability
    AUTODISCOVERY_AVAILABLE,
    AUTODISCOVERY_UNAVAILABLE,
    AUTODICOVERY_FAIL,
    AUTODICOVERY_CHECK,

    LINK_OPEN_FOR_BUSINESS,

    LINK_CONNECTION_ATTEMPT,

    // IP Connection has been made but we haven't verified that this is a device we want to connect wit
    //  can be multiple states depending on protocols in play
    COMM_IDENTIFYING,
    COMM_ESTABLISHED,

    // Closed
    COMM_REMOTE_CLOSED,
    COMM_CLOSING,

    // state changes
    COMM_LOST,
    COMM_CLOSED
}
