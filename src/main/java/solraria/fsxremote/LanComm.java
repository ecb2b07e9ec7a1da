/*
 * Interface for a LAN link that reads and sends string data over TCP and UDP. Its setters return
 * LanComm or LanCommClient, so configuration calls can be chained before start.
 */
package solraria.fsxremote;

interface LanComm {
    LanCommClient setMaxAllowableTime (int millis);

    String[] readAllData();

    String readData(int position) ;

    void stop();

    void start();

    void reset();

    boolean Send(String Data);

    LanComm setTcpPort(int tcpPort);

    LanComm setUdpPort(int udpPort);

    LanCommClient setHelloString(String newString);

    LanCommClient setHasHello(boolean hasHello);

    LanCommClient setUdpBroadcastFrequency(int frequency);

    String[] getAllData();

    String getNextData();

    LanComm setLogEvents(boolean logEvents);

    boolean SendStruct(String structName, String varname, String value);
}
