/*
 * Stand-in for the desktop server on the simulator's PC, and for the simulator behind it: neither
 * can be had here. It answers the app's heil broadcast on the app's UDP port, connects back over
 * TCP, sends the heil, waits for RECOGOK, then reports the simulator as connected and flying and
 * keeps a small autopilot model: BUTTON x PUSH toggles mode x, KNOB x INC|DEC steps a value,
 * KNOB CRS|HDG PUSH sets it to the aircraft's heading. Each change is answered with its BUTTON or
 * LCD line, and a ping goes out every 1.5 s. It prints each command it gets and serves the app
 * again after a lost link.
 */
package fsxserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FsxServer {

    private static final String LINE = "\u0000", WORD = "\u0001", PING = "\u0003";
    private static final String[] MODES = {"GPS", "LOC", "APR", "B/C", "NAV", "HDG", "SEL", "ALT",
            "C/O", "HLD", "ATHR", "N1", "FD", "YD", "LVL", "AP"};

    private final String heil;
    private final DatagramSocket udp;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile Socket link;

    // the autopilot model
    private final Map<String, Boolean> modes = new LinkedHashMap<>();
    private int crs = 0, hdg = 270, alt = 5000, vs = 0, speed = 250;
    private final int aircraftHeading = 274;

    public FsxServer(int udpPort, String heil) throws IOException {
        this.heil = heil;
        for (String m : MODES)
            modes.put(m, false);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(udpPort));
    }

    public FsxServer start() {
        Thread t = new Thread(this::listen, "FsxServer UDP");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** The commands received so far, words joined by spaces. */
    public List<String> commands() {
        return commands;
    }

    /** Drops the link, as a PC that goes away would. */
    public void dropLink() throws IOException {
        Socket s = link;
        if (s != null)
            s.close();
    }

    public void stop() throws IOException {
        udp.close();
        dropLink();
    }

    private void listen() {
        byte[] buf = new byte[256];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            String[] words = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(LINE)[0].split(WORD);
            Socket current = link;
            if (words.length == 2 && words[0].equals(heil) && (current == null || current.isClosed())) {
                try {
                    serve(new Socket(p.getAddress(), Integer.parseInt(words[1])));
                } catch (IOException | NumberFormatException e) {
                    System.out.println("FsxServer: can't connect back: " + e.getMessage());
                }
            }
        }
    }

    private void serve(final Socket s) throws IOException {
        link = s;
        Thread t = new Thread(() -> {
            try {
                // the app listens to a new socket only once its receive thread runs
                Thread.sleep(500);
                send(s, heil);
                InputStream in = s.getInputStream();
                byte[] buf = new byte[1024];
                String pending = "";
                boolean recognized = false;
                int n;
                while ((n = in.read(buf)) > 0) {
                    pending += new String(buf, 0, n, StandardCharsets.UTF_8);
                    int end;
                    while ((end = pending.indexOf(LINE)) >= 0) {
                        String line = pending.substring(0, end);
                        pending = pending.substring(end + 1);
                        if (!recognized && line.startsWith("RECOGOK")) {
                            recognized = true;
                            welcome(s);
                        } else if (recognized)
                            command(s, line.split(WORD));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            } finally {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }, "FsxServer link");
        t.setDaemon(true);
        t.start();
    }

    private void welcome(final Socket s) throws IOException {
        send(s, "STATUS" + WORD + "FSX_CONNECTED");
        send(s, "STATUS" + WORD + "FLIGHT_ON");
        for (String m : MODES)
            sendButton(s, m);
        for (String lcd : new String[] {"CRS", "HDG", "ALT", "VS", "SPEED"})
            sendLcd(s, lcd);
        Thread ping = new Thread(() -> {
            try {
                while (!s.isClosed()) {
                    send(s, PING);
                    Thread.sleep(1500);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "FsxServer ping");
        ping.setDaemon(true);
        ping.start();
    }

    private void command(Socket s, String[] w) throws IOException {
        if (w.length != 3)
            return;
        String command = String.join(" ", w);
        System.out.println("FsxServer got: " + command);
        commands.add(command);
        if (w[0].equals("BUTTON") && w[2].equals("PUSH") && modes.containsKey(w[1])) {
            modes.put(w[1], !modes.get(w[1]));
            sendButton(s, w[1]);
        } else if (w[0].equals("KNOB")) {
            int step = w[2].equals("INC") ? 1 : w[2].equals("DEC") ? -1 : 0;
            boolean push = w[2].equals("PUSH");
            switch (w[1]) {
                case "CRS": crs = push ? aircraftHeading : Math.floorMod(crs + step, 360); break;
                case "HDG": hdg = push ? aircraftHeading : Math.floorMod(hdg + step, 360); break;
                case "ALT": alt = Math.max(0, Math.min(99900, alt + 100 * step)); break;
                case "VS": vs = Math.max(-9900, Math.min(9900, vs + 100 * step)); break;
                case "SPEED": speed = Math.max(0, Math.min(999, speed + step)); break;
                default: return;
            }
            sendLcd(s, w[1]);
        }
    }

    private void sendButton(Socket s, String mode) throws IOException {
        send(s, "BUTTON" + WORD + mode + WORD + (modes.get(mode) ? "1" : "0"));
    }

    private void sendLcd(Socket s, String lcd) throws IOException {
        String text;
        switch (lcd) {
            case "CRS": text = String.format(Locale.ROOT, "%03d", crs); break;
            case "HDG": text = String.format(Locale.ROOT, "%03d", hdg); break;
            case "ALT": text = String.valueOf(alt); break;
            case "VS": text = String.valueOf(vs); break;
            default: text = String.valueOf(speed); break;
        }
        send(s, "LCD" + WORD + lcd + WORD + text);
    }

    private synchronized void send(Socket s, String line) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((line + LINE).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
