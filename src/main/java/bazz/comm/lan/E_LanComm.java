/*
 * Status values for WiFi availability, address checks, server, LAN and connection state.
 */
package bazz.comm.lan;

public enum E_LanComm {
    WIFI_UNAVAILABLE_MACHINE,
    WIFI_AVAILABLE,
    WIFI_UNAVAILABLE,

    ADSC_OK,
    ADSC_FAIL,

    SERVER_OPEN,
    LAN_FAIL,

    COMM_OPEN,
    COMM_CLOSED


}
