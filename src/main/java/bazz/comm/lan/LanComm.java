package bazz.comm.lan;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.Formatter;

import bazz.comm.E_CommState;
import bazz.comm.I_Comm;
import bazz.comm.LinkSensor;
import bazz.exceptions.InvalidAdscAddress;
import bazz.signaling.I_EventListener;
import bazz.signaling.I_EventRaiser;
import bazz.signaling.I_Events;
import bazz.signaling.Pigeon;
import bazz.threading.BackThread;
import bazz.util.InfoLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class LanComm implements I_Comm<Integer> {
    private static String lineChar = "\u0000";
    private static String wordChar = "\u0001";
    private static String pingChar = "\u0003";

    private CommAliveChecker commAliveChecker;
    private String serverIP;
    private Integer serverPort;

    private AdscCheck thrAdscCheck;
    private UdpBroadcast thrBroadcast;
    private Engine thrEngine;
    private BackThread thrExternalEventRaiser;
    private LiveCheck thrLiveCheck;
    private LanMonitor thrMonitor;
    private TcpSend thrSend;
    private TcpServer thrServer;
    private Pigeon<E_LanComm> canBus = new Pigeon<>();

    private InfoLog infoLog = new InfoLog(this).SetInstLogging(false);
    private Pigeon<String> OnStreamReceived = new Pigeon<>();
    private Pigeon<Boolean> ConnectionEvent = new Pigeon<>();

    private String _heilString = "2h43iuu38lsnfrh3";
    private String _adscRecogString = "33kjb5h33i5jdk74";
    private Integer _port = 51211;

    private Context _appContext;
    private Integer recogTime = 30;

    private InetAddress _broadcastAddress;
    private String liveCheckChar = "\u0002";

    private LinkSensor lanSensor;
    private int state = 0;
    private final Object state_LOCK = new Object();


    @Override
    public void Connect() {
    }
    @Override
    public void Start() {
        infoLog.v("Starting...");
        // Need at least WIFI connection to start service
        if ((state & Flags.ERROR) > 0) {
            infoLog.e("Exit LanComm, Flags.ERROR");
            ConnectionEvent.RaiseEvent(false, this);
        }
        else if (thrEngine != null && thrEngine.isAlive())
            infoLog.w("Service is already running");
        else {
            thrEngine = new Engine();
            thrEngine.start();
            infoLog.v("Start procedure finished");
        }
    }

    @Override
    public void Stop() {
        if (thrEngine != null)
            thrEngine.GracefulTermination();
    }

    @Override
    public void SetHeilString(String heilString) {
        _heilString = heilString;
    }

    @Override
    public void SetAdscAddress(Integer port) throws InvalidAdscAddress {
        if (port <= 0 || port > 65535)
            throw new InvalidAdscAddress("Invalid TCP port (LanComm)");
        _port = port;
    }

    @Override
    public void SetAutoReconnect(boolean autoReconnect)
    {
        this.autoReconnect = autoReconnect;
    }

    @Override
    public void SetAutoDiscovery(boolean autoDiscovery) {
        this.autoDiscovery = autoDiscovery;
    }

    @Override
    public boolean GetAutoReconnect() {
        return autoReconnect;
    }

    @Override
    public boolean GetAutoDiscovery() {
        return autoDiscovery;
    }

    @Override
    public boolean isCommAvailable() {
        return false;
    }

    @Override
    public boolean Send(String stream) {
        return thrEngine != null && thrEngine.Send(stream);
    }

    @Override
    public String GetHeilString() {
        return _heilString;
    }

    @Override
    public Integer GetAdscAddress() {
        return _port;
    }

    @Override
    public E_CommState GetState() throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    @Override
    public I_EventListener<Boolean> ConnectionEvent() {return ConnectionEvent;}

    @Override
    public I_EventListener<String> StreamReceivedEvent() {
        return OnStreamReceived;
    }


    static class Flags {
        static final int SERVICE_RUN = 0x00000002;  // Service is running
        static final int ERROR = 0x00000001;
        static final int ADSC_AVAILABLE= 0x00000008;    // ADSC unit gives GO signal
        static final int NETWORK_AVAILABLE = 0x00000004;    // LAN network available
        static final int SERVER_OPEN = 0x00000010;  // Tcp Server is open
        static final int COMM_CONNECTED = 0x00000040;   //OK Communication with server
        static final int TCP_CONNECTION = 0x00000020;  // LanComm connected with another endpoint
    }

    // Behaviour flags
    private Boolean autoReconnect = true;
    private Boolean autoDiscovery = true;
    private Boolean hasRecognition = true;
    private final Object tcpReceive_LOCK = new Object();
    private ArrayList<TcpSocketRecv> thrReceive = new ArrayList<>();
    private boolean flagStopSequenceRunning = false;

    /**
     * Enable/Disable InfoLog.
     * @param flag  If true, setLog will enable log. If false, logging will be disabled.
     * @return      LanComm instance.
     */
    public LanComm SetLogging(boolean flag) {
        infoLog.SetInstLogging(flag);
        return this;
    }

    /**
     * If value is false, LanComm will skip the recognition process when establishing a new connection.
     * @param flag  Recognition process: enabled (true) or disabled (false)
     * @return      LanComm instance.
     */
    public LanComm SetRecognition(boolean flag) {
        hasRecognition = flag;
        return this;
    }

    public LanComm SetRecogTime(Integer seconds) {
        recogTime = Math.min(seconds, 60);
        return this;
    }

    public String GetServerIP() { return serverIP;}
    public Integer GetServerPort() {return serverPort;}
    public static String[] LineSplit(String line) {
        String[] l;
        if (line.contains(lineChar))
            l = line.split(lineChar);
        else
            l = new String[] {line};
        return l[0].split(wordChar);
    }

    public boolean SendJoined(String[] string) {
        String j = "";
        for (String s : string)
            j += s + wordChar;
        j = j.substring(0, j.lastIndexOf(wordChar));

        return Send(j);
    }


    public I_EventListener<E_LanComm> CanBus() { return canBus;}
    // Start INNER CLASSES //
    // Private thread classes
    private class UdpBroadcast extends Thread {
        private Boolean threadRun = true;
        private Integer periodSeconds = 5;
        private Pigeon<Boolean> udpFailEvent = new Pigeon<>();
        public I_EventListener<Boolean> udpFail = udpFailEvent;
        UdpBroadcast() {
            setName("Udp Broadcaster");
            setDaemon(true);
        }

        @Override
        public void run() {
            infoLog.thrart();

            MulticastSocket udpSocket;
            try {
                udpSocket = new MulticastSocket();
            } catch (IOException e) {
                infoLog.wtf("UDP BROADCAST Sender multicast socket can't be instantiated.");
                udpFailEvent.RaiseEvent(false);
                infoLog.thrend();
                return;
            }

            try {
                udpSocket.setBroadcast(true);
            }
            catch (SocketException e) {
                infoLog.wtf("UDP BROADCAST Sender multicast socket can't be set to BROADCAST.");
                udpFailEvent.RaiseEvent(false);
                infoLog.thrend();
                return;
            }

            byte[] data = (_heilString +  wordChar + String.valueOf(serverPort) + lineChar).getBytes();
            DatagramPacket pack = new DatagramPacket(data, data.length, _broadcastAddress,
                    _port);

            while (threadRun) {
                infoLog.v("Udp broadcast sending packet...");
                try {
                    udpSocket.send(pack);
                } catch (IOException e) {
                    infoLog.e("Udp broadcast could not send packet");
                    infoLog.stack(e);
                    udpFailEvent.RaiseEvent(false);
                    threadRun = false;
                }

                try {
                    Thread.sleep(periodSeconds * 1000);
                } catch (InterruptedException e) {
                    infoLog.i("Udp Broadcast thread was interrupted while sleeping");
                }
            }
            udpSocket.close();
            infoLog.thrend();
        }

        public void GracefulTermination() {
            infoLog.v("Udp Broadcast graceful termination requested");
            threadRun = false;
            interrupt();
        }
    }

    /**
     * Monitors LAN interface.
     */
    private class LanMonitor extends Thread {
        private Pigeon<Boolean> LanAvailability = new Pigeon<>();
        private boolean Terminate = false;
        private int sleepTime = 5000;
        public I_EventListener<Boolean> LanAvailability() {return LanAvailability;}
        public LanMonitor() {
            super("Lan Network Monitor");
            setDaemon(true);
        }

        public void GracefulTermination() {
            infoLog.v("Lan Monitor G/T requested");
            Terminate = true;
            interrupt();
        }

        @Override
        public void run() {
            infoLog.thrart();
            Boolean currentAvbl = lanSensor.Check();

            if (currentAvbl == null) {
                LanAvailability.RaiseEvent(false, this);
                // LAN is physically not available
                synchronized (state_LOCK)
                {
                    state &= ~Flags.NETWORK_AVAILABLE;
                }
                Terminate = true;
            }
            else {
                synchronized (state_LOCK)
                {
                    state = currentAvbl ? state | Flags.NETWORK_AVAILABLE : state & ~Flags.NETWORK_AVAILABLE;
                }
                LanAvailability.RaiseEvent(currentAvbl, this);
            }


            while (!Terminate) {
                Boolean lanAvbl = lanSensor.Check();
                if (lanAvbl != currentAvbl)
                {
                    synchronized (state_LOCK)
                    {
                        state = lanAvbl ? state | Flags.NETWORK_AVAILABLE : state & ~Flags.NETWORK_AVAILABLE;
                    }
                    LanAvailability.RaiseEvent(lanAvbl, this);
                    currentAvbl = lanAvbl;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Terminate = true;
                }
            }
            infoLog.thrend();
        }
    }
    /**
     * Handles incoming connections.
     * Works in conjunction with AdscCheck and UdpBroadcast classes:
     *
     * 1. Initializes Tcp server. If Tcp Server cannot initialize, LanComm will enter
     * its normal shutdown procedure.
     * 2. Starts AdscCheck thread in order to check if another comm device exists.
     * 3. If AdscCheck receives GO for server opening it will start UdpBroadcast thread.
     * 4. TcpServer thread will create and start new TcpSocketRecv threads upon every new connection.
     */
    private class TcpServer extends Thread {
        private ServerSocket sSocket;
        private boolean keepAlive;
        private Pigeon<Integer> statusEvent = new Pigeon<>();
        private Pigeon<TcpSocketRecv> socketOpenEvent = new Pigeon<>();
        private I_EventRaiser<Integer> serverOpenEvent = statusEvent;
        public I_EventListener<Integer> StatusEvent = statusEvent;
        public I_EventListener<TcpSocketRecv> SocketOpenEvent = socketOpenEvent;

        TcpServer() {
            setName("LanComm Tcp Server");
            setDaemon(true);
        }

        @Override
        public void run() {
            infoLog.thrart();

            try {
                Integer _maxAccept = 10;
                sSocket = new ServerSocket(0, _maxAccept);
            } catch (IOException e) {
                serverOpenEvent.RaiseEvent(null);
                infoLog.w("TcpServer socket could not be opened on machine assigned port.");
                infoLog.w(e.getMessage());
                infoLog.stack(e);
                infoLog.thrend();
                return;
            }

            serverPort = sSocket.getLocalPort();
            infoLog.v("Server open: " + serverIP + ":" + String.valueOf(serverPort));
            synchronized (state_LOCK) {
                state |= Flags.SERVER_OPEN;
            }
            serverOpenEvent.RaiseEvent(sSocket.getLocalPort(), this);
            keepAlive = true;
            while (keepAlive) {
                try {
                    Socket tcpSocket = sSocket.accept();
                    synchronized (state_LOCK) {
                        state |= Flags.TCP_CONNECTION;
                    }
                    TcpSocketRecv newSocket = new TcpSocketRecv(tcpSocket);
                    synchronized (tcpReceive_LOCK) {
                        thrReceive.add(newSocket.Start());
                    }
                    socketOpenEvent.RaiseEvent(newSocket, this);
                } catch (IOException e) {
                    if (keepAlive) {
                        if (!sSocket.isBound()) {
                            synchronized (state_LOCK) {
                                state &= ~Flags.SERVER_OPEN;
                            }
                            serverOpenEvent.RaiseEvent(null, this);
                            infoLog.wtf("ServerSocket unbound while accepting!");
                            infoLog.stack(e);
                            break;
                        }
                        if (!sSocket.isClosed())
                            infoLog.w("ServerSocket IOException while accepting but still open for business. Rinse and repeat.");
                        else {
                            synchronized (state_LOCK) {
                                state &= ~Flags.SERVER_OPEN;
                            }
                            serverOpenEvent.RaiseEvent(null, this);
                            infoLog.wtf("ServerSocket closed while accepting!");
                            infoLog.stack(e);
                            break;
                        }
                    }
                }
            }
            infoLog.thrend();
        }

        public void GracefulTermination() {
            keepAlive = false;
            if (sSocket != null && !sSocket.isClosed())
                try {
                    sSocket.close();
                    synchronized (state_LOCK) {
                        state &= ~Flags.SERVER_OPEN;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
            }
        }
    }

    /**
     * Responsible for managing the socket of respective TcpSocketRecv thread.
     */
    private class TcpSocketRecv extends Thread {
        private Pigeon<Boolean> _recogEventDispatcher = new Pigeon<>();
        private Pigeon<Boolean> _commClosedEvent = new Pigeon<>();
        private Pigeon<ArrayList<String>> _messageReceivedDispatcher = new Pigeon<>();

        private boolean threadRunning = true;
        private Socket _socket;
        public I_EventListener<Boolean> RecognitionEvent = _recogEventDispatcher;
        public I_EventListener<Boolean> CommClosedEvent = _commClosedEvent;
        public I_EventListener<ArrayList<String>> MessageReceived = _messageReceivedDispatcher;

        public TcpSocketRecv(Socket tcpSocket) {
            _socket = tcpSocket;
            setName("TcpSocket Receive [" + thrReceive.size() + "1]");
            setDaemon(true);
        }

        public TcpSocketRecv Start() {
            super.start();
            return this;
        }

        public void run() {
            if (RecognitionManager(_socket)) {
                _recogEventDispatcher.RaiseEvent(true, this);
                synchronized (state_LOCK) {
                    state |= Flags.COMM_CONNECTED;
                }
                tcpReceiveManager();
                synchronized (state_LOCK) {
                    state &= ~Flags.COMM_CONNECTED;
                }
                if (!flagStopSequenceRunning)
                    _commClosedEvent.RaiseEvent(true, this);

                synchronized (tcpReceive_LOCK) {
                    thrReceive.remove(this);
                }
            }
            else
                GracefulTermination();
            infoLog.thrend();
        }

        public void GracefulTermination() {
            threadRunning = false;
            infoLog.v("(TcpSocketRecv:GracefulTermination):Closing socket...");
            try {
                _socket.close();
            } catch (IOException e) {
                infoLog.e("TcpReceive: can't close socket because:");
                infoLog.stack(e);
            }
            synchronized (tcpReceive_LOCK) {
                thrReceive.remove(this);
            }
        }

        private void tcpReceiveManager() {
            infoLog.v("(RecMngr): manager starting");
            infoLog.v("(RecMngr): Socket is <" + _socket.toString() + ">--closed?" + _socket.isClosed());
            DataInputStream stream;
            try {
                stream = new DataInputStream(_socket.getInputStream());
            } catch (IOException e) {
                infoLog.wtf("ReceiveManager: input stream open error!");
                infoLog.stack(e);
                return;
            }

            byte[] data = new byte[256];
            String tempString = "";

            ArrayList<String> messages = new ArrayList<>();
            while (true) {
                try {
                    int bytesRead = stream.read(data);

                    if (bytesRead == -1) {
                        infoLog.w("(RecMngr): remote partner socket closed");
                        GracefulTermination();
                        break;
                    }

                    String inData = new String(data, 0, bytesRead);

                    infoLog.v("Message received: " + inData.replace(wordChar, "|").replace(lineChar, "║").replace(pingChar, "PING"));

                    if (inData.contains("SOCKET_CLOSING")) {
                        infoLog.i("ReceiveManager: remote partner socket closing");
                        GracefulTermination();
                        break;
                    }
                    messages.clear();
                    messages.addAll(Arrays.asList(inData.split(lineChar)));

                    // If Tcp packet holds only delimiters split gives no field: add an empty one
                    if (bytesRead > 0) {
                        if (messages.isEmpty()) {
                            messages.add(0, "");
                        }
                    }
                    else
                        infoLog.w("Received zero length TCP message");

                   if (messages.size() >0) {
                       messages.set(0, tempString + messages.get(0));

                       // Keep an unterminated trailing fragment for the next read
                       if (lineChar.charAt(0) == inData.charAt(inData.length()-1))
                           tempString = "";
                       else
                           tempString = messages.get(messages.size()-1);

                       if (!tempString.equals(""))
                           messages.remove(messages.size() - 1);

                       _messageReceivedDispatcher.RaiseEvent((ArrayList<String>) messages.clone(), this);
                       messages.clear();
                   }
                } catch (IOException e) {
                    infoLog.w("(RecMngr): receive stream error reading. Socket closed?");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        infoLog.v("(RecMngr) Thread interrupted while sleeping.");
                        break;
                    }
                }
                if (!threadRunning) {
                    try {
                        _socket.close();
                    } catch (IOException e) {
                        infoLog.stack(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Implements the Engine for LanComm.
     *
     * Monitors and responds to events corresponding to:
     * 1. LAN network availability.
     * 2. TcpServer Accept() method.
     * 3. TcpServer successful recognition of partner socket.
     * 4. Check of a communication endpoint by the Adsc.
     * 5. In the case of a Tcp connection loss, LanComm can enter a reconnection procedure.
     */
    private class Engine extends HandlerThread {
        Handler thisThreadHandler;
        I_Events<Boolean> lanAvailabilityListener = new doOnLanAvailability();
        I_Events<Integer> tcpServerStatusListener = new doOnTcpServerStatusEvent();
        I_Events<Boolean> adscCheckListener = new doOnAdscCheckEvent();
        I_Events<TcpSocketRecv> newTcpSocket = new doOnNewTcpSocket();
        I_Events<Boolean> commRecognizedListener = new doOnCommRecognizedEvent();
        I_Events<Boolean> commLostListener = new doOnCommLost();
        I_Events<ArrayList<String>> messageReceivedListener = new doOnMessageReceived();

        public Engine() {
            super("LanComm Engine");
            setDaemon(true);
        }
        @Override
        public void run() {
            infoLog.thrart();
            thrExternalEventRaiser = new BackThread("LanComm Ext Ev Raiser").Start(new ExternalEventsRaiserMonitor());
            synchronized (state_LOCK) {
                state |= Flags.SERVICE_RUN;
            }

            if (Looper.myLooper() == null)
                Looper.prepare();
            thisThreadHandler = new Handler();

            thrMonitor = new LanMonitor();
            thrMonitor.LanAvailability().AddListener(lanAvailabilityListener, thisThreadHandler);
            thrMonitor.start();

            Looper.loop();
            infoLog.thrend();
        }

        class doOnMessageReceived implements I_Events<ArrayList<String>> {
            @Override
            public void OnEvent(ArrayList<String> message_list, Object sender) {
                commAliveChecker.SetRecvFlag(true);
                for (String m : message_list)
                    OnStreamReceived.RaiseEvent(m, this);
            }
        }

        class doOnCommLost implements I_Events<Boolean> {
            @Override
            public void OnEvent(Boolean flag, Object sender) {
                infoLog.v("(doOnCommLost): event received");
                synchronized (state_LOCK) {
                    state &= ~Flags.COMM_CONNECTED;
                }
                ConnectionEvent.RaiseEvent(false, this);

                // Disconnect procedure
                StopConnectSequence();

                infoLog.v("(doOnCommLost): Stop Connect Sequence finished");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                if (autoReconnect && lanSensor.Check() && (state & Flags.SERVICE_RUN) > 0) {
                    infoLog.v("(doOnCommLost): restart connect sequence");
                    RestartConnectSequence();
                    flagStopSequenceRunning = false;
                }
                else
                    infoLog.v("(doOnCommLost): no reconnect or no LAN ?(LanSensor:" + lanSensor.Check() + ")");
            }
        }

        class doOnCommRecognizedEvent implements I_Events<Boolean> {
            @Override
            public void OnEvent(Boolean message, Object sender) {
                if (thrServer != null && thrServer.isAlive()) {
                    infoLog.v("(doOncommRecognizedEvent): stopping (thrServer)");
                    thrServer.GracefulTermination();
                    thrServer = null;
                }

                infoLog.v("(doOncommRecognizedEvent): stopping (thrAdscCheck)");
                if (thrAdscCheck != null && thrAdscCheck.isAlive()) {
                    thrAdscCheck.GracefulTermination();
                    thrAdscCheck = null;
                }

                infoLog.v("(doOncommRecognizedEvent): stopping (thrBroadcast)");
                if (thrBroadcast != null && thrBroadcast.isAlive()) {
                    thrBroadcast.GracefulTermination();
                    thrBroadcast = null;
                }

                synchronized (tcpReceive_LOCK) {
                    for (TcpSocketRecv thr : new ArrayList<>(thrReceive)) {
                        if (!thr.equals(sender) && thr.isAlive()) {
                            infoLog.v("(doOncommRecognizedEvent): stopping [" + thr.getName() + "]");
                            thr.GracefulTermination();
                            thrReceive.remove(thr);
                        }
                    }
                }

                Socket _sock = ((TcpSocketRecv) sender)._socket;
                infoLog.v("(doOncommRecognizedEvent): starting (thrSend) with socket: " + _sock.toString());
                thrSend = new TcpSend(_sock);
                thrSend.SendFail.AddListener(commLostListener, thisThreadHandler);
                thrSend.start();

                infoLog.v("(doOncommRecognizedEvent): starting (thrLiveCheck)");
                thrLiveCheck = new LiveCheck();
                thrLiveCheck.start();

                // Initiate COMM Check
                infoLog.v("(doOncommRecognizedEvent): starting (commAliveChecker)");
                commAliveChecker = new CommAliveChecker(true);
                commAliveChecker.CommLost.AddListener(commLostListener, thisThreadHandler);
                commAliveChecker.start();
            }
        } // commRecognized Listener


        class doOnNewTcpSocket implements I_Events<TcpSocketRecv> {
            @Override
            public void OnEvent(TcpSocketRecv socketThread, Object sender) {
                socketThread.RecognitionEvent.AddListener(commRecognizedListener, thisThreadHandler);
                socketThread.CommClosedEvent.AddListener(commLostListener, thisThreadHandler);
                socketThread.MessageReceived.AddListener(messageReceivedListener, thisThreadHandler);
            }
        }

        class doOnAdscCheckEvent implements I_Events<Boolean> {

            @Override
            public void OnEvent(Boolean message, Object sender) {
                if (message) {
                    infoLog.v("Received ADSC ok");
                    thrBroadcast = new UdpBroadcast();
                    thrBroadcast.udpFail.AddListener(adscCheckListener, thisThreadHandler);
                    thrBroadcast.start();
                }
            }
        }

        class doOnTcpServerStatusEvent implements I_Events<Integer> {
            @Override
            public void OnEvent(Integer port, Object sender) {
                infoLog.v("Tcp Server event received: port=" + port + " from <" + sender.getClass().getSimpleName() + ">");
                if (port == null) {
                    StopConnectSequence();
                    quit();
                }
                else if (autoDiscovery)
                    {
                       if ((state & Flags.ADSC_AVAILABLE) > 0) {
                            infoLog.v("doOnTcpServerStatusEvent): Start directly udp broadcast");
                            thrBroadcast = new UdpBroadcast();
                            thrBroadcast.udpFail.AddListener(adscCheckListener, thisThreadHandler);
                            thrBroadcast.start();
                        }
                        else {
                            thrAdscCheck = new AdscCheck();
                            thrAdscCheck.AdscCheckEvent.AddListener(adscCheckListener, thisThreadHandler);
                            thrAdscCheck.start();
                        }
                    }
            }
        }

        class doOnLanAvailability implements I_Events<Boolean> {
            @Override
            public void OnEvent(Boolean flag, Object sender) {
                if (flag == null) {
                    infoLog.wtf("Wifi is not available on the machine. This message should never" +
                            " show");
                    ConnectionEvent.RaiseEvent(false, this);
                    canBus.RaiseEvent(E_LanComm.WIFI_UNAVAILABLE_MACHINE, this);
                } else if (flag) {
                    infoLog.v("(doOnLanAvailability): Lan available");
                    _broadcastAddress = getBroadcastIP(_appContext);
                    serverIP = myIp(_appContext);
                    infoLog.v("My IP: " + serverIP);
                    canBus.RaiseEvent(E_LanComm.WIFI_AVAILABLE, this);

                    // Restart connection sequence
                    RestartConnectSequence();
                    flagStopSequenceRunning = false;
                } else {
                    //Stop connect sequence
                    infoLog.v("(doOnLanAvailability): Lan unavailable");
                    canBus.RaiseEvent(E_LanComm.WIFI_UNAVAILABLE);
                    if (autoReconnect) {
                        infoLog.v("(doOnLanAvailability): Autoreconnect sequence");
                        synchronized (state_LOCK) {
                            state = Flags.SERVICE_RUN;
                        }
                        StopConnectSequence();
                        serverPort = null;
                        serverIP = null;
                    }
                    else {
                        infoLog.v("(doOnLanAvailability): Quit service");
                        synchronized (state_LOCK) {
                            state = 0;
                        }
                        StopConnectSequence();
                        thrEngine.quit();
                    }
                }
            }
        }

        public void GracefulTermination() {
            infoLog.v("Engine start quit sequence (Am I alive? : " + isAlive() + ")");
            Send("INFO" + wordChar + "SOCKET_CLOSING");

            synchronized (state_LOCK)
            {
                state &= ~Flags.SERVICE_RUN;
            }

            if (thrMonitor != null)
                thrMonitor.GracefulTermination();

            StopConnectSequence();

            if (thrExternalEventRaiser != null)
                thrExternalEventRaiser.interrupt();
            infoLog.v("[Engine] is closing looper: [" + thisThreadHandler.getLooper().getThread().getName() + "]");
            thisThreadHandler.getLooper().quit();
        }

        private boolean Send(String message) {
            return thrSend == null? false : thrSend.Send(message);
        }

        private void StopConnectSequence() {
            flagStopSequenceRunning = true;
            infoLog.v("(StopConnectSequence) starting");
            serverPort = null;

            if (thrServer != null && thrServer.isAlive()) {
                infoLog.v("(StopConnectSequence) request G/T (thrServer)");
                thrServer.GracefulTermination();
            }

            if (thrBroadcast != null) {
                infoLog.i("[ThrBroadcast] is not null and  alive?" + thrBroadcast.isAlive());
                if (thrBroadcast.isAlive()) {
                    infoLog.v("(StopConnectSequence) request G/T (thrBroadcast)");
                    thrBroadcast.GracefulTermination();
                    thrBroadcast = null;
                }
            }

            if (thrAdscCheck != null && thrAdscCheck.isAlive()) {
                infoLog.v("(StopConnectSequence) request G/T (thrAdscCheck)");
                thrAdscCheck.GracefulTermination();
            }

            if (thrSend != null && thrSend.isAlive()) {
                infoLog.v("(StopConnectSequence) request G/T (thrSend):" + thrSend.getName());
                thrSend.GracefulTermination();
            }

            if (thrLiveCheck != null && thrLiveCheck.isAlive()) {
                infoLog.v("(StopConnectSequence) request G/T (thrLiveCheck)");
                thrLiveCheck.GracefulTermination();
            }

            synchronized (tcpReceive_LOCK)
            {
                infoLog.v("(StopConnectSequence): [" + thrReceive.size() + "] (thrReceive) threads");
                for (TcpSocketRecv thr : new ArrayList<>(thrReceive))
                {
                    infoLog.v("(StopConnectSequence) request G/T [" + thr.getName() + "]");
                    if (thr != null && thr.isAlive())
                          thr.GracefulTermination();
                }
                thrReceive.clear();
            }

            if (commAliveChecker != null) {
                infoLog.v("(StopConnectSequence) request G/T (commAliveChecker)");
                commAliveChecker.interrupt();
            }
            infoLog.v("(StopConnectSequence) finished");
        }

        private void RestartConnectSequence() {
            thrServer = new TcpServer();
            thrServer.StatusEvent.AddListener(tcpServerStatusListener, thisThreadHandler);
            thrServer.SocketOpenEvent.AddListener(newTcpSocket, thisThreadHandler);
            thrServer.start();
        }
    }

    /**
     * Class that monitors the number of received messages through TcpSocketRcv.
     * If no messages have been received for an extended amount of time, CommAliveChecker raises
     * the CommLost event.
     *
     */
    private class CommAliveChecker  extends Thread {
        boolean msg_recv_flag;
        final Object msg_recv_flag_LOCK = new Object();
        int sleepTime = 5500;
        boolean threadRunning;
        private Pigeon<Boolean> commLost = new Pigeon<>();
        public I_EventListener<Boolean> CommLost = commLost;

        CommAliveChecker(boolean msg_recv_flag)  {
            setDaemon(true);
            setName("Comm Alive Checker");
            SetRecvFlag(msg_recv_flag);
        }

        void SetRecvFlag(boolean recv_flag) {
            synchronized (msg_recv_flag_LOCK) {
                msg_recv_flag = recv_flag;
            }
        }

        @Override
        public synchronized void start() {
            threadRunning = true;
            super.start();
        }

        @Override
        public void interrupt() {
            threadRunning = false;
            super.interrupt();
        }

        @Override
        public void run() {
            infoLog.thrart();
            while (threadRunning) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    return;
                }

                if (msg_recv_flag)
                    SetRecvFlag(false);
                else {
                    synchronized (state_LOCK) {
                        infoLog.w("[Comm Alive Checker]: Comm lost");
                        state &= ~Flags.COMM_CONNECTED;
                        commLost.RaiseEvent(true, this);
                    }
                    break;
                }
            }
            infoLog.thrend();
        }
    }

    /**
     * This class implements a thread for LiveCheck.
     */
    private class LiveCheck extends Thread {
        private boolean threadRun;
        private Integer sendPeriod = 30;

        LiveCheck() {
            setName("Tcp Live Check");
            setDaemon(true);
        }

        @Override
        public void run() {
            infoLog.thrart();
            threadRun = true;
            while (threadRun) {
                Send(liveCheckChar);
                try {
                    Thread.sleep(sendPeriod * 1000);
                } catch (InterruptedException e) {
                    threadRun = false;
                }
            }

            infoLog.thrend();
        }

        public void GracefulTermination() {
            if (isAlive()) {
                threadRun = false;
                interrupt();
            }
        }
    }

    private class TcpSend extends HandlerThread {
        private Socket socket;
        private Handler mHandler;
        private Pigeon<Boolean> sendFail = new Pigeon<>();
        public I_EventListener<Boolean> SendFail = sendFail;

        public TcpSend(Socket socket) {
            super("TcpSend", android.os.Process.THREAD_PRIORITY_DISPLAY);
            this.socket = socket;
        }

        @Override
        public void run() {
            infoLog.thrart();
            if (Looper.myLooper() == null)
                Looper.prepare();
            mHandler = new Handler();

            ConnectionEvent.RaiseEvent(true, this);
            Looper.loop();
            infoLog.thrend();
        }

        public boolean Send(String message) {
            boolean f;

            if (socket == null || mHandler == null)
                f = false;
            else {
                Runnable send = new sendRunnable().setInstance(socket, message);
                mHandler.post(send);// Runnable task
                f = true;
            }
            return f;
        }

        public void GracefulTermination() {
            if (socket.isConnected()) {
                infoLog.v("(thrSend:GracefulTermination) sending SOCKET_CLOSING msg");
                Send("INFO" + wordChar + "SOCKET_CLOSING");
            }
            infoLog.v("(thrSend:GracefulTermination) for looper in thread: ["+ Looper.myLooper().getThread().getName() + "]");
            infoLog.v("...with looper: [" + mHandler.getLooper().getThread().getName() + "]");
            mHandler.getLooper().quitSafely();
        }


        class sendRunnable implements Runnable {

            private Socket socket;
            private String message;

            public sendRunnable setInstance(Socket socket, String message) {
                this.socket = socket;
                this.message = message;
                return this;
            }
            @Override
            public void run() {
                infoLog.v("[" + Thread.currentThread().getName() + "] Sending: <" + message + ">");
                DataOutputStream stream;
                if (socket == null || socket.isClosed()) {
                    return;
                }

                message += lineChar;
                byte[] data = message.getBytes();
                try {
                    stream = new DataOutputStream(socket.getOutputStream());
                    stream.write(data, 0, data.length);
                } catch (IOException e) {
                    infoLog.i("Tcp send failed");
                    infoLog.stack(e);
                    sendFail.RaiseEvent(true);
                }

                infoLog.v("[Send complete]");
            }
        }
    }

    private class AdscCheck extends Thread {
        UdpSendThread thrUdpSend;
        private MulticastSocket udpSocket;
        private Pigeon<Boolean> adscCheckEvent = new Pigeon<>();
        public I_EventListener<Boolean> AdscCheckEvent = adscCheckEvent;
        private Integer testTime = 10;

        AdscCheck() {
            infoLog.v("Adsc Check Thread: initialization");
            setName("Adsc Check Listen");
            setDaemon(true);
        }

        public void run() {
            infoLog.thrart();
            try {
                udpSocket = new MulticastSocket(_port);
            } catch (IOException e) {
                infoLog.e("Adsc multicast socket could not be instantiated.");
                infoLog.stack(e);
                synchronized (state_LOCK) {
                    state &= ~Flags.ADSC_AVAILABLE;
                }
                adscCheckEvent.RaiseEvent(false, this);
                infoLog.thrend();
                return;
            }
            // Creates a packet of maximum size 32 bytes
            byte data[] = new byte[32];
            // Creates a new datagram packet
            DatagramPacket pack = new DatagramPacket(data, data.length);


            int maxRecvTime = testTime * 1000;
            // Start UDP broadcast sender and listen for the ADSC UDP GO signal for testTime
            boolean adscOK = false;
            long _remainingTime = maxRecvTime;
            long startTime = System.currentTimeMillis();

            thrUdpSend = new UdpSendThread();
            thrUdpSend.start();
            long currentTime = System.currentTimeMillis();

            while (_remainingTime > 0) {
                startTime = currentTime;
                try {
                    udpSocket.setSoTimeout((int) _remainingTime);
                } catch (SocketException e) {
                    infoLog.wtf("Multicast socket timeout could not be set. Adsc check could not " +
                            "be performed.");
                    infoLog.stack(e);
                    udpSocket.close();
                    synchronized (state_LOCK) {
                        state &= ~Flags.ADSC_AVAILABLE;
                        canBus.RaiseEvent(E_LanComm.ADSC_FAIL);
                    }
                    adscCheckEvent.RaiseEvent(false, this);
                    infoLog.thrend();
                    return;
                }

                String recvData;
                try {
                    udpSocket.receive(pack);
                    recvData = new String(pack.getData(), 0, pack.getLength());
                }
                catch (IOException e) {
                    infoLog.w("Adsc multicast socket interrupted before it could receive any data.");
                    infoLog.stack(e);
                    udpSocket.close();
                    synchronized (state_LOCK) {
                        state &= ~Flags.ADSC_AVAILABLE;
                        canBus.RaiseEvent(E_LanComm.ADSC_FAIL);
                    }
                    adscCheckEvent.RaiseEvent(false, this);
                    infoLog.thrend();
                    return;
                }

                if (recvData.equals(_adscRecogString)) {
                    adscOK = true;
                    break;
                }
                currentTime = System.currentTimeMillis();
                _remainingTime -= (currentTime - startTime);
            }
            udpSocket.close();

            if (!adscOK) {
                infoLog.e("Adsc check did not receive a correct heil in time (although received other data)");
                thrUdpSend.GracefulTermination();
                synchronized (state_LOCK) {
                    state &= ~Flags.ADSC_AVAILABLE;
                    canBus.RaiseEvent(E_LanComm.ADSC_FAIL);
                }
                adscCheckEvent.RaiseEvent(false, this);
                infoLog.thrend();
            } else {
                infoLog.i("ADSC check OK");
                synchronized (state_LOCK) {
                    state |= Flags.ADSC_AVAILABLE;
                }
                adscCheckEvent.RaiseEvent(true, this);
                thrUdpSend.GracefulTermination();
                infoLog.thrend();
            }
        }

        public void GracefulTermination() {
            if (thrUdpSend != null) thrUdpSend.GracefulTermination();
            if (!udpSocket.isClosed()) udpSocket.close();
        }

        class UdpSendThread extends Thread {
            private boolean threadRun = true;

            UdpSendThread() {
                setName("Adsc Check Sender");
                setDaemon(true);
            }

            public void run() {
                MulticastSocket udpSocket;
                try {
                    udpSocket = new MulticastSocket();
                } catch (IOException e) {
                    infoLog.wtf("ADSC CHECK Sender multicast socket can't be instantiated.");
                    infoLog.thrend();
                    return;
                }

                try {
                    udpSocket.setBroadcast(true);
                }
                catch (SocketException e) {
                    infoLog.wtf("ADSC CHECK Sender multicast socket can't be set to BROADCAST.");
                    udpSocket.close();
                    infoLog.thrend();
                    return;
                }
                byte[] data = _adscRecogString.getBytes();

                DatagramPacket pack = new DatagramPacket(data, data.length, _broadcastAddress,
                        _port);

                int ctr = 0;
                while (ctr < testTime && threadRun) {
                    ctr++;
                    infoLog.v("Adsc Check sending packet...");
                    try {
                        udpSocket.send(pack);
                    } catch (IOException e) {
                        infoLog.e("Adsc Check Sender socket could not send packet");
                        infoLog.stack(e);
                    }

                    try {
                            Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        infoLog.v("Adsc Check Sender thread was interrupted while sleeping");
                    }

                }
                udpSocket.close();

                infoLog.thrend();
            }

            public void GracefulTermination() {
                if (isAlive()) {
                    threadRun = false;
                    interrupt();
                }
            }
        }
    }

    // Private methods
    protected boolean RecognitionManager(Socket socket) {
        if (!hasRecognition)
            return true;

        DataInputStream stream;
        try {
            socket.setSoTimeout(recogTime * 1000);
            stream = new DataInputStream(socket.getInputStream());
        }
        catch (SocketException e) {
            infoLog.wtf("RecogManager: can't set socket time out");
            infoLog.stack(e);
            return false;
        } catch (IOException e) {
            infoLog.wtf("RecogManager: can't get socket input stream");
            infoLog.stack(e);
            return false;
        }

        byte[] data = new byte[256];
        String message;
        int bytesRead;

        try {
            bytesRead = stream.read(data);
            if (bytesRead == -1)
                return false;
        } catch (IOException e) {
            infoLog.e("RecogManager: stream receive interrupted");
            infoLog.stack(e);
            return false;
        }

        message = new String(data, 0, bytesRead);
        infoLog.v("Tcp Receive Manager received: " + message);
        String input = message;

        // Cut off at lineChar
        if (input.contains(lineChar))
            input = input.split(lineChar)[0];

        if (!input.contains(_heilString)) {
            return false;
        }
        else {
            Send(socket, "RECOGOK" + wordChar + _heilString + lineChar);
        }

        try {
            // Disable socket time out
            socket.setSoTimeout(0);
        } catch (SocketException e) {
            infoLog.wtf("RecogManager: socket timeout could not be set to (0)");
            infoLog.stack(e);
        }
        return true;
    }

    private class ExternalEventsRaiserMonitor implements Runnable {
        private int mState;
        private int flagError;
        private int flagNetwork;
        private int flagAdsc;
        private int flagServer;
        private int flagComm;

        @Override
        public void run() {
            // Starts from no flags, so what the engine set before this thread ran is raised too.
            while (true) {
                if (state != mState){
                    Boolean b = chgFlagError();
                    if (b != null && b)
                        canBus.RaiseEvent(E_LanComm.WIFI_UNAVAILABLE_MACHINE, this);
                    b = chgFlagComm();
                    if (b != null) {
                        if (b)
                            canBus.RaiseEvent(E_LanComm.COMM_OPEN, this);
                        else
                            canBus.RaiseEvent(E_LanComm.COMM_CLOSED, this);
                    }
                    b = chgFlagServer();
                    if (b != null) {
                        if (b)
                            canBus.RaiseEvent(E_LanComm.SERVER_OPEN, this);
                        else if ((state & Flags.COMM_CONNECTED) == 0)
                            canBus.RaiseEvent(E_LanComm.LAN_FAIL, this);
                    }
                    b = chgFlagAdsc();
                    if (b != null) {
                        if (b)
                            canBus.RaiseEvent(E_LanComm.ADSC_OK, this);
                        else
                            canBus.RaiseEvent(E_LanComm.ADSC_FAIL, this);
                    }
                    b = chgFlagNetwork();
                    if (b != null) {
                        if (!b)
                            canBus.RaiseEvent(E_LanComm.WIFI_UNAVAILABLE, this);
                        else
                            canBus.RaiseEvent(E_LanComm.WIFI_AVAILABLE, this);
                    }
                    mState = state;
                }

                if (Thread.currentThread().isInterrupted())
                    break;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        private Boolean chgFlagError() {
            Boolean r = null;

            if (flagError != (flagError = (state & Flags.ERROR)))
                r = (flagError & Flags.ERROR) > 0;
            return r;
        }

        private Boolean chgFlagNetwork() {
            Boolean r = null;

            if (flagNetwork != (flagNetwork = (state & Flags.NETWORK_AVAILABLE)))
                r = (flagNetwork & Flags.NETWORK_AVAILABLE) > 0;
            return r;
        }

        private Boolean chgFlagAdsc() {
            Boolean r = null;

            if (flagAdsc != (flagAdsc = (state & Flags.ADSC_AVAILABLE)))
                r = (flagAdsc & Flags.ADSC_AVAILABLE) > 0;
            return r;
        }

        private Boolean chgFlagServer() {
            Boolean r = null;

            if (flagServer != (flagServer = (state & Flags.SERVER_OPEN)))
                r = (flagServer & Flags.SERVER_OPEN) > 0;
            return r;
        }

        private Boolean chgFlagComm() {
            Boolean r = null;

            if (flagComm != (flagComm = (state & Flags.COMM_CONNECTED)))
                r = (flagComm & Flags.COMM_CONNECTED) > 0;
            return r;
        }
    }

    //END INNER CLASSES//

    private InetAddress getBroadcastIP(Context context) {

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        // Compute the broadcast address from the DHCP address and netmask
        int ip_broad = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];

        for (int k = 0; k < 4; ++k)
            quads[k] = (byte) ((ip_broad >> k * 8) & 0xFF);

        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(quads);
        } catch (UnknownHostException uhe) {}

        return address;
    }
    private String myIp(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        return Formatter.formatIpAddress(ipAddress);
    }

    private boolean Send(Socket socket, String message) {
        DataOutputStream stream;
        boolean flag = false;

        if (socket == null || socket.isClosed())
            return flag;

        infoLog.v("[Sending] " + message);
        byte[] data = message.getBytes();

        try {
            stream = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            infoLog.e("TcpSend: Can't create DataOutputStream");
            infoLog.stack(e);
            return flag;
        }

        try {
            stream.write(data, 0, data.length);
            flag = true;
        } catch (IOException e) {
            infoLog.e("TcpSend: exception while sending data.");
            infoLog.stack(e);
        }
        return flag;
    }

    @SuppressWarnings("ConstantConditions")
    public LanComm(Context context) {
        lanSensor = new LinkSensor(context, LinkSensor.NetworkTypes.WIFI);
        Boolean lsc = lanSensor.Check();

        if (lsc == null)
            state = Flags.ERROR;
        else {
            _appContext = context.getApplicationContext();
            if (lsc)
                _broadcastAddress = getBroadcastIP(_appContext);
        }
    }
}
