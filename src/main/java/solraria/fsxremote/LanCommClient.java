package solraria.fsxremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import bazz.signaling.Pigeon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * [CLIENT] to communicate over LAN using UDP & TCP messages. It opens a TCP server socket, announces its port
 * by UDP broadcast (helloString:port) and waits for a partner to connect and pass the hello handshake.
 * Received messages are split on the \u0002 terminator and stored in dataBuffer; events are raised through
 * messageBoard. Struct messages are sent as tag\u0001body\u0001value\u0002.
 */
class LanCommClient implements LanComm
{
	public Pigeon<String> messageBoard;		//for exposing msgs to the outside

	private static final String tag = "my_Logs LanCommClient";	
	private static final int HANDLER_TEST           = 1;

	//==============================================================================================================
	//==============================================================================================================
	// definitions etc
	// List of all defined handler messages
	private static final int NETWORK_NOT_AVAILABLE  = 2;
	private static final int NETWORK_AVAILABLE      = 3;

	private static final int SOCKET_FAIL            = 4;

	
	
	private static final int UDP_BC_OK              = 10;	
	private static final int UDP_SEND_THREAD_INT    = 11;
	private static final int UDP_SOCKET_FAIL        = 12;
	private static final int UDP_RECEIVE_TIME_UP    = 13;
	private static final int UDP_SEND_FAIL          = 14;
	private static final int UDP_SOCK_ABORT         = 15;
	private static final int UDP_RECEIVE_FAIL       = 16;		
	private static final int UDP_BROADCAST_IP_NULL  = 17;
	

	private static final int TCP_SRV_OPEN           = 20;
	private static final int TCP_SRV_SOCK_ABORT     = 21;
	private static final int TCP_SRV_REQ_PORT_UNAVAIL= 22;
	private static final int TCP_SRV_OPEN_FAIL      = 23;	
	
	private static final int TCP_SOCK_OPEN        = 30;
	private static final int TCP_SEND_FAIL        = 31;
	private static final int TCP_SOCK_HS_FAIL     = 32;	
	private static final int TCP_SOCK_HS_OK       = 33;	
	private static final int TCP_SOCK_REC_STREAM_OPEN_FAIL= 34;
	private static final int TCP_SOCK_REC_STREAM_READ_FAIL= 35;
	private static final int TCP_SOCK_PARTNER_CLOSED = 36;	
	private static final int TCP_SOCK_MSG_RECEIVED   = 37;
	private static final int TCP_SOCK_ABORT          = 38;

	
	//==============================================================================================================
	//==============================================================================================================
	
	private Context mContext;

	private boolean logEvents = false;				//flag to decide of writing logs
	private int udpPort =49511;                     //port for UDP protocol
	private int tcpPort =0;                         //port for TCP protocol
	private String helloString = "LANCOM_X";          //keyword signaling message
	private boolean hasHello = true;                //forces to receive HelloString
	private int maxAllowableTime = 30000;           //host stops broadcasting & listening for udp messages. 0 for infinite run
	private int udpBroadcastTime = 3000;				//pauses between udp broadcastings
	private boolean autoDiscovery = false;			//shows if clients are discovered
	private boolean tcpConnected = false;			//shows if tcp socket is connected
	private boolean autoRestartOnTcpLost = true;    //defines if client goes live when server has shut down or has stopped
	private Boolean isNetworkAvailable;			    //last known wifi state
	
	private Socket tcpSocket;

	private LanCommHandler mHandler;

	private ServerConnection tcpServer;
	private UdpListener udpListener;
	private UdpBroadcaster udpBroadcaster;
	private TcpAliveChecker tcpCheckerThread;
	private connectionMonitor monitor;

	public ArrayList<String> dataBuffer = new ArrayList<String>(); //extra buffer for storing data list



	public LanCommClient(Context context)
	{
		mContext=context;
		myInit();
	}

	public LanCommClient(Context context, int UdpTcpPort)
	{
		mContext=context;
		tcpPort = UdpTcpPort;
		udpPort = UdpTcpPort;		//default to the same port
		myInit();
	}

	public LanCommClient(Context context, int UdpTcpPort, String hello)
	{
		mContext=context;
		tcpPort = UdpTcpPort;
		udpPort = UdpTcpPort;
		helloString = hello;
		hasHello = true;
		myInit();
	}
	public LanCommClient setTcpPort(int port)
	{
		// -values from 0 to 65535 are accepted
		// -all other values are ignored
		// -port 0 means auto decide port
		if (port >=0 && port <= 65535)
		{
			infoLog("Setting TCP port to...");
			tcpPort = port;
		}

		return this;
	}
	public LanCommClient setUdpPort(int port)
	{
		if (port >=0 && port <= 65535)
		{
			infoLog("Setting UDP port to...");
			udpPort = port;
		}

		return this;
	}
	public LanCommClient setHelloString(String string)
	{
		infoLog("Setting hello string to: " + string + "...");
		helloString = string;
		return this;
	}
	public LanCommClient setHasHello(boolean flag)
	{
		infoLog("Setting hello flag to " + flag + "...");
		hasHello = flag;
		return this;
	}
	public LanCommClient setMaxAllowableTime(int millis)
	{
		infoLog("Setting maximum allowable time to " + millis + "...");
		maxAllowableTime = millis;
		return this;
	}
	public LanCommClient setUdpBroadcastFrequency(int millis)
	{
		infoLog("Setting UDP broadcast frequency to " + millis + "millis...");
		udpBroadcastTime = millis;
		return this;
	}

	public LanCommClient setLogEvents(boolean flag)
	{
		logEvents = flag;
		infoLog("Logging events true.");
		return this;
	}

	@Override
	public void start()
	{
		if (logEvents) Log.i(tag, "Starting...");
		autoRestartOnTcpLost = true;
		registerWifiMonitor();
		starterWithNetCheck(true);
	}

	@Override
	public void stop()
	{
		if (logEvents) Log.i(tag, "Stopping...");
		autoRestartOnTcpLost = false;
		unregisterWifiMonitor();
		stopThreads();
	}

	@Override
	public void reset()
	{
		if (logEvents) Log.i(tag, "Restart...");
		autoRestartOnTcpLost = false;
		stopThreads();
		autoRestartOnTcpLost = true;
		starterWithNetCheck(true);
	}
	
	//sending in struct mode
	public boolean SendStruct(String sTag, String sBody, String sValue)
	{
		return Send(sTag + "\u0001" + sBody +"\u0001" +  sValue + "\u0002");
		
	}

	public synchronized int getDataBufferSize()
	{
		return dataBuffer.size();
	}

	@Override
	public synchronized String getNextData() 
	{
		String s = "";
		if (dataBuffer.size() >0)
		{
			s=dataBuffer.get(0);
			dataBuffer.remove(0);
		}
		return s;
	}
	// get all data in buffer and clear it
	@Override
	public synchronized String[] getAllData()
	{
		String[] readData = new String[dataBuffer.size()];
		readData = dataBuffer.toArray(readData);
		dataBuffer.clear();
		return readData;
	}
	// read item without removing it from list
	@Override
	public synchronized String readData(int position)
	{
		if (position >= 0 && position < dataBuffer.size()) 
		{
			return dataBuffer.get(position);
		}
		return "";
	}

	@Override
	public synchronized String[] readAllData()
	{
		return dataBuffer.toArray(new String[dataBuffer.size()]);
	}
	
	protected void infoLog(String text)
	{
		if (logEvents) Log.i(tag, text);
	}


	protected void onNetworkAvailable()
	{
		infoLog("Network available.");
		messageBoard.RaiseEvent("NETWORK_AVAILABLE", this );
	}

	protected void onNetworkUnavailable()
	{
		infoLog("Network not available.");
		messageBoard.RaiseEvent("NETWORK_UNAVAILABLE", this );
	}

	protected void onTcpConnectionLost()
	{
		infoLog("Tcp connection lost.");
		messageBoard.RaiseEvent("TCP_DISCONNECTED", this );
		if (autoRestartOnTcpLost)
		{
			stopThreads();
			starterWithNetCheck(true);
		}
	}
	
	protected void onAutoDiscoveryOk()
	{
		infoLog("Autodiscovery OK.");
		messageBoard.RaiseEvent("ADSC_OK", this );
	}
	
	protected void onAutoDiscoveryFail()
	{
		infoLog("Autodiscovery fail.");
		messageBoard.RaiseEvent("ADSC_FAIL", this );
		autoDiscovery = false;
	}

	protected void onTcpServerFail()
	{
		infoLog("Tcp server fail.");
		messageBoard.RaiseEvent("TCP_SERVER_FAIL", this );
		stopThreads();
	}

	protected void onTcpConnected()
	{
		infoLog("TCP connected and handshaked.");
		messageBoard.RaiseEvent("TCP_CONNECTED", this ); //TCP is handshaked already by replying from Client
	}
	

	protected void onMessageReceived()
	{
		messageBoard.RaiseEvent("MESSAGE_RECEIVED", this);
	}

	private void logStackTrace(Throwable e)
	{
		if (e==null) 
		{
			infoLog("logStackTrace: passed argument is null");
			return;
		}
		for (final StackTraceElement s: e.getStackTrace())
		{
			infoLog(s.toString());
		}
	}

	private void myInit()
	{
		infoLog("Init...");
		mContext = mContext.getApplicationContext();
		mHandler = new LanCommHandler(Looper.myLooper());
		messageBoard = new Pigeon<String>();
	}

	/**
	 * This function registers a receiver for network changes.
	 */
	private void registerWifiMonitor()
	{
		if (monitor != null)
		{
			infoLog("Cannot register monitor, previous not null");
			return;
		}
		else
		{
			infoLog("Starting wifi monitor...");
			monitor = new connectionMonitor();

			IntentFilter iFilter= new IntentFilter();
			iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(monitor, iFilter);
		}
	}

	private void unregisterWifiMonitor()
	{
		infoLog("Stopping wifi monitor...");
		if (monitor != null) mContext.unregisterReceiver(monitor);
		monitor = null;
	}

	private void starterWithNetCheck(boolean force)
	{
		Boolean last = isNetworkAvailable;
		boolean current = isNetworkAvailable();

		
		if ((last==null) || (last && !current) || (!last && current) || force)
		{
			sendHandlerMessage(mHandler, current ? NETWORK_AVAILABLE : NETWORK_NOT_AVAILABLE);
			if (current)
			{
				startThreads();
			}
			else
			{
				stopThreads();
			}

			if (logEvents) Log.i(tag, "My IP:" + getMyIp());
		}
	}

	private void startThreads()
	{
		tcpServer = new ServerConnection();
	}

	private void stopThreads()
	{
		infoLog("Stopping threads...");
		stopUdpThreads();
		stopTcpThreads();
	}

	private void stopUdpThreads()
	{
		infoLog("Stopping Udp threads...");
		if (udpListener != null)
		{
			if (udpListener.udpSocket != null && !udpListener.udpSocket.isClosed())
			{
				udpListener.udpSocket.close();
				if (udpListener.udpSocket.isClosed()) infoLog("Closing Udp Listener socket: success");
			}
		}
		if (udpBroadcaster != null)
		{
			if (udpBroadcaster.udpSocket != null && !udpBroadcaster.udpSocket.isClosed())
			{
				udpBroadcaster.udpSocket.close();
				if (udpBroadcaster.udpSocket.isClosed()) infoLog("Closing Udp Broadcaster socket: success");
			}
		}
		
		udpListener = null;
		udpBroadcaster = null;
	}

	private void stopTcpThreads()
	{
		infoLog("Stopping Tcp threads...");

		if (tcpServer != null)
		{
			if (tcpServer.sSocket != null && !tcpServer.sSocket.isClosed())
			{
				try {tcpServer.sSocket.close();}
				catch (IOException e) {}
			}
		}

		if (tcpServer != null && tcpSocket != null && !tcpSocket.isClosed())
		{
			// sockets may not be written on the main thread
			final Socket s = tcpSocket;
			new Thread(new Runnable() { public void run() {
				try
				{
					TcpSendStruct("INFO", "SOCKET_CLOSING", "", s);
					s.close();
				}
				catch (IOException e) {}
			}}).start();
		}
		tcpServer = null;
	}

	/**
	 * Placeholder, does nothing.
	 */
	public void AddListeners()
	{

	}

	/**
	 * Starts two daemon threads and forgets them. The listener waits for broadcast datagrams
	 * starting with helloString and signals autodiscovery. The broadcaster sends
	 * "helloString:tcpPort" every (udpBroadcastTime) milliseconds until tcp is connected, or until
	 * (maxAllowableTime) milliseconds have passed without autodiscovery, and then closes the listener.
	 */
	private void UdpBroadcast()
	{

		if( udpListener == null) infoLog("Udp listener is null");
		if (udpBroadcaster == null) infoLog("Udp broadcaster null");

		// Start broadcasting and listening regardless client socket is discovered.
		// Both threads have specific kill conditions (see above info)
		udpListener = new UdpListener();
		udpBroadcaster = new UdpBroadcaster();
	}
	/**
	 * When a socket connects the partner sends a FIRST_HELLO struct message carrying helloString.
	 * If hasHello is true it has a 10 sec window to send it; on success FIRST_REPLY is sent back
	 * and the socket time out is restored, leaving the socket open for normal receive procedures.
	 * @param socket input socket (tcp) which is to be checked if it uses the same helloString
	 * @return true if the socket passed the handshake (or no handshake is required)
	 */
	private boolean RecognitionManager(Socket socket)
	{
		if (logEvents) Log.i(tag , "RecogManager starting...");
		//proceed with handshake manager
		if (hasHello) 
		{
			try
			{
				socket.setSoTimeout(10000);
			}
			catch (SocketException e1) 
			{
				if (logEvents) Log.wtf(tag, "RecogManager: can't set socket time out");
				sendHandlerMessage(mHandler, SOCKET_FAIL);
				return false;
			} 

			DataInputStream input ;
			try
			{
				input = new DataInputStream(socket.getInputStream());
			}
			catch (SocketException e)
			{
				if (logEvents) Log.wtf(tag, "RecogManager: can't set socket time out");
				sendHandlerMessage(mHandler, SOCKET_FAIL);
				return false;
			}
			catch (IOException e)
			{
				if (logEvents) Log.i(tag, "RecogManager: can't get socket input stream");
				sendHandlerMessage(mHandler, SOCKET_FAIL);
				return false;
			}

			byte[] bytes = new byte[256];
			int dataLen;
			try 
			{
				dataLen = input.read(bytes);
			}
			catch (IOException e)
			{
				sendHandlerMessage(mHandler,SOCKET_FAIL);
				if (logEvents) Log.i(tag, "RecogManager: can't receive stream: " + e.getMessage());
				return false;
			}
			if (dataLen == -1) 
			{
				sendHandlerMessage(mHandler,TCP_SOCK_PARTNER_CLOSED); // partner closed socket!
				return false;
			}

			String message = new String(bytes,0,dataLen);

			if (message.contains("\u0002"))
			{
				message = message.split("\u0002")[0];
			}

			// not a struct message at all
			if (!message.contains("\u0001"))
			{
				sendHandlerMessage(mHandler, TCP_SOCK_HS_FAIL);
				return false;
			}

			StructMessage sMessage = new StructMessage(message);
			if (!sMessage.tag.equals("FIRST_HELLO") || !sMessage.body.equals(helloString)  )
			{
				sendHandlerMessage(mHandler,TCP_SOCK_HS_FAIL); // helloString NOT matching with struct message! //show fail
				return false;
			}

			if (!TcpSendStruct("FIRST_REPLY", helloString, "", socket))
			{
				sendHandlerMessage(mHandler, TCP_SOCK_HS_FAIL);
				return false;
			}
			else  //restore socket time out
			{
				try { socket.setSoTimeout(0); }
				catch (SocketException e) 
				{
					sendHandlerMessage(mHandler, SOCKET_FAIL);
					if (logEvents) Log.i(tag, "RecogManager: socket timeout could not be set to (0)");
				}
			}
		}
		return true;
	}

	private void TcpReceiveManager(Socket socket)
	{
		infoLog ("Receive manager starting...");
		String rest = ""; //holds dropped packs of receiving
		//input stream always needs to be open, it would be overkill to call them again and again when receiving data
		DataInputStream input ;
		try
		{
			input = new DataInputStream(socket.getInputStream());
		}
		catch (IOException e)
		{
			sendHandlerMessage(mHandler,TCP_SOCK_REC_STREAM_OPEN_FAIL);
			return;
		}

		byte[] bytes = new byte[256];
		while (true)
		{
			int dataLen;
			try 
			{
				dataLen = input.read(bytes);
			}
			catch (IOException e)
			{
				if (!socket.isClosed()) sendHandlerMessage(mHandler,TCP_SOCK_REC_STREAM_READ_FAIL); // read stream fail, not closed by stop or reset
				break;
			}
			if (dataLen == -1) 
			{
				// partner closed socket!
				sendHandlerMessage(mHandler,TCP_SOCK_PARTNER_CLOSED);  
				break;
			}

			String message = new String(bytes,0,dataLen);

			if (message.contains("SOCKET_CLOSING"))
			{
				sendHandlerMessage(mHandler,TCP_SOCK_PARTNER_CLOSED);  
				break;
			}

			infoLog("Message received: " + message.replace("\u0001", "#").replace("\u0002", "@"));

			ArrayList<String> msgs = new ArrayList<String>();
			msgs.addAll(Arrays.asList(message.split("\u0002")));


			if (msgs.size()>0)
			{
				msgs.set(0, rest + msgs.get(0));

				if (message.charAt(message.length()-1) == '\u0002') rest=""; 	//message ends with terminator so reset rest
				else rest = msgs.get(msgs.size()-1);							//keep last msg which is incomplete

				if (!rest.equals("")) msgs.remove( msgs.size()-1);
			}

			synchronized (this) { dataBuffer.addAll(msgs); }
			sendHandlerMessage(mHandler, TCP_SOCK_MSG_RECEIVED);

			msgs.clear();
		}
	}

	/**
	 * Sends a raw message over the connected tcp socket.
	 * @param string message to send
	 * @return false if there is no open socket or sending failed
	 */
	public boolean Send(String string)
	{
		if (tcpSocket!=null && !tcpSocket.isClosed()) return TcpSend(string, tcpSocket);
		else return false;
	}

	private boolean TcpSendStruct(String sTag, String sBody, String sValue, Socket s)
	{
		return TcpSend(sTag + "\u0001" + sBody +"\u0001" +  sValue + "\u0002", s);
	}

	/**
	 * A general procedure specified for sending messages to the remote host. For the struct
	 * message format see StructMessage Class. This procedure itself is blocking.
	 */
	private boolean TcpSend(String message, Socket socket) 
	{
		boolean ok = true;
		infoLog("[Sending] " + message);

		if (socket == null || socket.isClosed()) return false;
		
		//convert message to bytes array
		byte[] bytes = message.getBytes();

		DataOutputStream output;
		try {
			output = new DataOutputStream(socket.getOutputStream());
			output.write(bytes,0,bytes.length);
		} catch (IOException e) {
			sendHandlerMessage(mHandler, TCP_SEND_FAIL); // send stream fail event
			ok = false;
		}
		return ok;
	}
	//sends any handler event message
	private void sendHandlerMessage(Handler handler, int number)
	{
		Messenger messenger = new Messenger(handler);
		Message msg = new Message();
		msg.what=number;
		try 
		{
			messenger.send(msg);
		} catch (RemoteException e) 
		{
			e.printStackTrace();
			infoLog("Handler failed: send message");
		}
	}

	/**
	 * uses getDhcpInfo() ip address and netmask to compute the broadcast address.
	 * @return broadcast address or null if not found
	 */
	private InetAddress getBroadcastIP()
	{

		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		// DhcpInfo ints hold the lowest address byte first
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);


		InetAddress in = null;
		try 
		{
			in = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) 
		{
			//return null
		}

		return in;
	}

	private boolean isNetworkAvailable() 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		isNetworkAvailable =  activeNetworkInfo != null && activeNetworkInfo.isConnected();
		return isNetworkAvailable;
	}


	private String getMyIp()
	{
		WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr == null) return "";

		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		return intToIp(wifiInfo.getIpAddress());
	}

	private String intToIp(int int32)
	{
		return (int32 & 0xff) + "."
				+ ((int32 >> 8) & 0xff) + "."
				+ ((int32 >> 16) & 0xff) + "."
				+ (int32 >> 24 & 0xff) ;
	} 

	private class TcpAliveChecker extends Thread
	{
		private Socket s;

		TcpAliveChecker(Socket socket)
		{
			this.s = socket;

			super.setDaemon(true);
			super.setName("Tcp Live Checker");
			super.start();
		}

		@Override
		public void run()
		{
			if (logEvents) Log.i (tag,"LiveChecker starting...");
		}
	}
	//Tcp server thread: accepts a partner, checks the handshake and receives data
	private class ServerConnection extends Thread
	{
		ServerSocket sSocket;

		ServerConnection()
		{
			super.setDaemon(true);
			super.setName("Tcp Sockets");
			super.start();
		}

		@Override
		public void run()
		{
			infoLog("Server thread starting...");
			tcpConnected = false;
			try 
			{
				sSocket = new ServerSocket(tcpPort);
			} catch (IOException e1)
			{
				// will enter here only when tcpPort is not available
				sendHandlerMessage(mHandler, TCP_SRV_REQ_PORT_UNAVAIL);		

				try             
				{
					sSocket = new ServerSocket(0);
				} catch (IOException e) 
				{
					// cannot create  socket so break connection loop
					sendHandlerMessage(mHandler, TCP_SRV_OPEN_FAIL);
					return;
				}
			}

			// if error was not here make message to connect accept ok 
			tcpPort = sSocket.getLocalPort();
			sendHandlerMessage(mHandler, TCP_SRV_OPEN);
			UdpBroadcast();

			try
			{
				infoLog("Server socket timeout: " + sSocket.getSoTimeout());
			} 
			catch(IOException e)
			{
				infoLog("EXCEPTION: " + e.getMessage());
				logStackTrace (e);
			}

			boolean recog = false;
			while (true)
			{
				//on stop it will exception out with the cross thread (main exit)
				if (recog) break;
				else 
				{
					try
					{
						tcpSocket = new Socket();
						tcpSocket = sSocket.accept();
						recog = RecognitionManager(tcpSocket);
						if (!recog) tcpSocket.close();
					} catch (IOException e)
					{
						if (!autoRestartOnTcpLost)
						{
							recog=true; break;
							
						}
						else
						{
							infoLog("Tcp server exception: " + e.getMessage());
							logStackTrace (e);
							sendHandlerMessage(mHandler, TCP_SRV_SOCK_ABORT); 
							return;

						}
					}
				}
			}

			try 
			{
				sSocket.close();
			} catch (IOException e) 
			{
				// failed to close server socket!
				if (logEvents) Log.i(tag,"Unable to close Server Socket");
			}


			if (recog) 
			{
				sendHandlerMessage(mHandler, TCP_SOCK_OPEN);
				tcpConnected = true;
				TcpReceiveManager(tcpSocket);
			}
			return;
		}
	}


	private class UdpBroadcaster extends Thread
	{
		DatagramSocket udpSocket;

		UdpBroadcaster()
		{
			super.setDaemon(true);
			super.setName("Udp Broadcater");
			super.start();
		}

		@Override
		public void run()
		{
			if (logEvents) Log.i(tag, "Udp broadcaster starting...");

			InetAddress broadcastIP = getBroadcastIP();
			if (broadcastIP==null)
			{
				sendHandlerMessage(mHandler, UDP_BROADCAST_IP_NULL);
				return;
			}

			try
			{
				udpSocket = new MulticastSocket();
				udpSocket.setBroadcast(true);

                byte[] message = (helloString+":"+String.valueOf(tcpPort)).getBytes();
				DatagramPacket packet = new DatagramPacket(message, message.length , broadcastIP, udpPort);
				long time = System.currentTimeMillis();

				boolean stayInLoop = true;
				do{
					udpSocket.send(packet);
					try
					{
						Thread.sleep(udpBroadcastTime); 
					} 
					catch (InterruptedException e)
					{
						sendHandlerMessage(mHandler, UDP_SEND_THREAD_INT);
					}

					long timePassed = System.currentTimeMillis() - time;
					if ((timePassed > maxAllowableTime) && !autoDiscovery && !(maxAllowableTime == 0))
					{
						sendHandlerMessage(mHandler, UDP_RECEIVE_TIME_UP);						
						stayInLoop = false;
					}
				}
				while (stayInLoop && !tcpConnected);          // Loop until tcp connects or maxAllowableTime passes without autodiscovery

				if (udpListener != null)
				{
					if (udpListener.udpSocket != null && !udpListener.udpSocket.isClosed()) 
					{
						udpListener.udpSocket.close();
						//we need to kill listener to stop it's wait and this is from outside thread
						udpListener = null;
					}
				}
			}
			catch (SocketException e) 
			{
				if (autoRestartOnTcpLost){
					infoLog("Broadcaster..." + e.getMessage());
					logStackTrace(e);
					sendHandlerMessage(mHandler, UDP_SOCKET_FAIL);
				}
			} catch (IOException io) 
			{
				if (autoRestartOnTcpLost){
					infoLog("Broadcaster..." + io.getMessage());
					logStackTrace(io);
					sendHandlerMessage(mHandler, UDP_SEND_FAIL);
				}
			}

		}
	}


	//A daemon thread listening for broadcast datagrams
	private class UdpListener extends Thread
	{
		DatagramSocket udpSocket;

		UdpListener()
		{
			super.setDaemon(true);
			super.setName("Udp Listener");
			super.start();
		}

		@Override
		public void run()
		{
			if (logEvents) Log.i(tag, "Udp listener starting...");

			autoDiscovery = false;			

			try
			{
				//Keep a socket open to listen to all the UDP trafic that is destined for this port
				udpSocket = new MulticastSocket(udpPort);
				udpSocket.setSoTimeout(2000);

				byte[] message = new byte[32]; //we need just "LANCOM_X:PORT"
				DatagramPacket packet = new DatagramPacket(message, message.length );

				do
				{
					try {
						udpSocket.receive(packet);
						String m = new String(packet.getData(),0, packet.getLength());
						
						int separator = m.indexOf(":");
						if (separator >= 0)
						{
							String mTag = m.substring(0, separator);
							// our own broadcast comes back to this port too: it names our tcp port, from this machine
							boolean mine = m.substring(separator + 1).equals(String.valueOf(tcpPort))
									&& NetworkInterface.getByInetAddress(packet.getAddress()) != null;
							if ( mTag.equals(helloString) && !mine)
							{
								autoDiscovery = true; 							
								sendHandlerMessage(mHandler, UDP_BC_OK);
							}
						}
					}
					catch (InterruptedIOException k)
					{
						//after 2sec blocking (NOT sleep) will exit like this until proper message arrives
						sendHandlerMessage(mHandler, UDP_SOCK_ABORT);
					}	

				}
				while (!autoDiscovery);

			}
			catch (SocketException e) 
			{
				if (autoRestartOnTcpLost) 
				{
					infoLog("Listener:..." + e.getMessage()); 
					sendHandlerMessage(mHandler, UDP_SOCKET_FAIL);
				}
			} catch (IOException io)
			{
					infoLog("Listener:..." + io.getMessage()); 
					sendHandlerMessage(mHandler, UDP_RECEIVE_FAIL);
			}
		}
	}
	private class connectionMonitor extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			starterWithNetCheck(false);
		}
	}
	private class LanCommHandler extends Handler
	{

		public LanCommHandler(){super();}
		public LanCommHandler(Callback callback){super(callback);}
		public LanCommHandler(Looper looper, Callback callback){super(looper, callback);}
		public LanCommHandler(Looper looper) {super(looper);}

		@Override
		public void handleMessage(Message msg)
		{
			String logString = "";
			switch (msg.what)
			{
			case HANDLER_TEST:
				logString = "HANDLER_TEST: handler is working";
				infoLog(logString);
				break;

			case NETWORK_NOT_AVAILABLE:
				logString = "NETWORK_NOT_AVAILABLE";
				infoLog(logString);
				onNetworkUnavailable();
				break;

			case NETWORK_AVAILABLE:
				logString = "NETWORK_AVAILABLE";
				infoLog(logString);
				onNetworkAvailable();
				break;

			case SOCKET_FAIL:
				logString= "SOCKET_FAIL" ;
				infoLog(logString);
				onTcpConnectionLost();
				break;

			case UDP_BC_OK:
				logString= "UDP_BROADCAST_OK" ;
				infoLog(logString);
				onAutoDiscoveryOk();
				break;

			case UDP_SEND_THREAD_INT:
				logString= "UDP_SEND_THREAD_INT";
				infoLog(logString);
				break;
			case UDP_SOCKET_FAIL:
				logString= "UDP_SOCKET_FAIL";
				infoLog(logString);
				onAutoDiscoveryFail();
				break;
			case UDP_RECEIVE_TIME_UP:
				logString= "UDP_RECEIVE_TIME_UP";
				infoLog(logString);
				onAutoDiscoveryFail();
				break;
			case UDP_SEND_FAIL:
				logString= "UDP_SEND_FAIL";
				infoLog(logString);
				onAutoDiscoveryFail();
				break;
			case UDP_SOCK_ABORT:
				logString= "UDP_SOCK_ABORT";
				infoLog(logString);
				break;	
			case UDP_RECEIVE_FAIL:
				logString = "UDP_RECEIVE_FAIL";
				infoLog(logString);
				// falls through
			case UDP_BROADCAST_IP_NULL:
				logString = "UDP_BROADCAST_IP_NULL";
				infoLog(logString);
				break;

			case TCP_SRV_OPEN:
				logString= "TCP_SRV_OPEN";
				infoLog(logString);
				break;	
			case TCP_SRV_SOCK_ABORT:
				logString= "TCP_SRV_SOCK_ABORT";
				infoLog(logString);
				break;				
			case TCP_SRV_REQ_PORT_UNAVAIL:
				logString= "TCP_SRV_REQ_PORT_UNAVAIL";
				infoLog(logString);
				break;								
			case TCP_SRV_OPEN_FAIL:
				logString= "TCP_SRV_OPEN_FAIL";
				infoLog(logString);
				onTcpServerFail();
				break;

			case TCP_SOCK_OPEN:
				logString = "TCP_SOCK_OPEN";
				infoLog(logString);
				onTcpConnected();
				break;
			case TCP_SOCK_HS_FAIL:
				logString = "TCP_SOCK_HS_FAIL";
				infoLog(logString);
				break;	


			case TCP_SOCK_HS_OK:
				logString = "TCP_SOCK_HS_OK";
				infoLog(logString);
				break;
			case TCP_SOCK_REC_STREAM_OPEN_FAIL:
				logString= "TCP_SOCK_REC_STREAM_OPEN_FAIL";
				infoLog(logString);
				onTcpConnectionLost();
				break;
			case TCP_SOCK_REC_STREAM_READ_FAIL:
				logString= "TCP_SOCK_REC_STREAM_READ_FAIL";
				infoLog(logString);
				onTcpConnectionLost();
				break;


			case TCP_SOCK_PARTNER_CLOSED:
				logString = "TCP_SOCK_PARTNER_CLOSED";
				infoLog(logString);
				onTcpConnectionLost();
				break;
			case TCP_SEND_FAIL:
				logString ="TCP_SEND_FAIL";
				infoLog(logString);
				onTcpConnectionLost();
				break;
				
			case TCP_SOCK_MSG_RECEIVED:
				onMessageReceived();
				break;
				
			case TCP_SOCK_ABORT:
				logString="TCP_SOCK_ABORT";
				infoLog(logString);
				break;
			default:
				if (logEvents) Log.i(tag,"Unhandled message: " + msg.what);
				infoLog(logString);
				break;
			}
		}
	}
	private class StructMessage
	{
		public String tag="";
		public String body="";

		StructMessage(String txt)
		{
			tag = txt.substring(0, txt.indexOf("\u0001"));
			body = txt.substring(txt.indexOf("\u0001")+1).split("\u0001", -1)[0];
		}
		public StructMessage Decode(String txt)
		{
			tag = txt.substring(0, txt.indexOf("\u0001"));
			body = txt.substring(txt.indexOf("\u0001")+1).split("\u0001", -1)[0];
			return this;
		}
	}
}
