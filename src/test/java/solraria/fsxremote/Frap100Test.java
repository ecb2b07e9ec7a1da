package solraria.fsxremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solraria.fsxremote.Host.led;
import static solraria.fsxremote.Host.touch;
import static solraria.fsxremote.Host.waitFor;

import android.view.MotionEvent;
import android.widget.TextView;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fsxserver.FsxServer;

@RunWith(RobolectricTestRunner.class)
public class Frap100Test {

    private static final int GREEN = R.drawable.frap_status_bar_led_green;
    private static final int RED = R.drawable.frap_status_bar_led_red;
    private static final int BLACK = R.drawable.frap_status_bar_led_black;

    ActivityController<Frap100> controller;
    Frap100 frap;
    FsxServer pc;
    myStatusBar bar;

    @Before
    public void setUp() throws Exception {
        Host.connectWifi();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        if (pc != null)
            pc.stop();
    }

    private void open(boolean withPc) throws Exception {
        if (withPc)
            pc = Host.startPc();
        controller = Robolectric.buildActivity(Frap100.class).setup();
        frap = controller.get();
        bar = frap.statusBar;
    }

    private void linkUp() throws Exception {
        open(true);
        assertTrue("link up", waitFor(() -> led(bar.SrvLed) == GREEN && led(bar.FlightLed) == GREEN
                && frap.sections.l1.lcd_hdg.getText().equals("270"), 20000));
    }

    private long count(String command) {
        return pc.commands().stream().filter(command::equals).count();
    }

    @Test
    public void linkComesUpAndPcLinesReachTheirViews() throws Exception {
        linkUp();
        assertEquals(GREEN, led(bar.SocketLed));
        assertEquals(GREEN, led(bar.AdscLed));
        assertEquals(GREEN, led(bar.FsxLed));
        TextView label = bar.IpPortLabel;
        assertTrue(label.getText().toString(), label.getText().toString().matches("\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+"));
        assertEquals(" 5000", frap.sections.l3.lcd_alt.getText());
        assertEquals("    0", frap.sections.l3.lcd_vs.getText());
        assertEquals(GapButton.ButtonStates.OFF, frap.sections.l5.b_ap.GetState());
    }

    @Test
    public void controlsReachThePcAndItsAnswersTheViews() throws Exception {
        linkUp();
        Frap100 f = frap;

        touch(f.sections.l5.b_ap, MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(waitFor(() -> f.sections.l5.b_ap.GetState() == GapButton.ButtonStates.ON, 5000));
        assertEquals(1, count("BUTTON AP PUSH"));

        GapKnob hdg = f.sections.l1.knob_hdg;
        touch(hdg, MotionEvent.ACTION_DOWN, 2, hdg.getHeight() - 2);
        touch(hdg, MotionEvent.ACTION_MOVE, 2, 2);
        touch(hdg, MotionEvent.ACTION_UP, 2, 2);
        assertTrue(waitFor(() -> count("KNOB HDG INC") > 0
                && f.sections.l1.lcd_hdg.getText().equals(String.valueOf(270 + count("KNOB HDG INC"))), 5000));

        GapKnob crs = f.sections.l1.knob_crs;
        float cx = crs.getWidth() / 2f, cy = crs.getHeight() / 2f;
        touch(crs, MotionEvent.ACTION_DOWN, cx, cy);
        assertTrue(waitFor(() -> f.sections.l1.lcd_crs.getText().equals("274"), 5000));
        touch(crs, MotionEvent.ACTION_UP, cx, cy);
        assertEquals(1, count("KNOB CRS PUSH"));
        // a quick tap before the press does not push early or twice
        touch(crs, MotionEvent.ACTION_DOWN, cx, cy);
        touch(crs, MotionEvent.ACTION_UP, cx, cy);
        Thread.sleep(500);
        touch(crs, MotionEvent.ACTION_DOWN, cx, cy);
        assertFalse(waitFor(() -> count("KNOB CRS PUSH") > 1, 700));
        assertTrue(waitFor(() -> count("KNOB CRS PUSH") > 1, 2000));
        waitFor(() -> false, 500);
        touch(crs, MotionEvent.ACTION_UP, cx, cy);
        assertEquals(2, count("KNOB CRS PUSH"));

        GapVertKnob vs = f.sections.l3.vknob_vs;
        touch(vs, MotionEvent.ACTION_DOWN, 2, 1);
        touch(vs, MotionEvent.ACTION_MOVE, 2, vs.getHeight() - 1);
        touch(vs, MotionEvent.ACTION_UP, 2, vs.getHeight() - 1);
        assertTrue(waitFor(() -> count("KNOB VS DEC") > 0
                && f.sections.l3.lcd_vs.getText().trim().equals(String.valueOf(-100 * count("KNOB VS DEC"))), 5000));
    }

    @Test
    public void statusLinesAndALostLinkSetTheLedsUntilTheLinkIsBack() throws Exception {
        linkUp();
        frap.processLine(new String[] {"STATUS", "FLIGHT_PAUSED"});
        frap.processLine(new String[] {"STATUS", "NO_SUCH_STATE"});
        frap.processLine(new String[] {"\u0003"});
        assertTrue(waitFor(() -> led(bar.FlightLed) == R.drawable.frap_status_bar_led_orange, 2000));

        pc.dropLink();
        assertTrue(waitFor(() -> led(bar.SrvLed) == RED, 5000));
        assertEquals(BLACK, led(bar.FsxLed));
        assertEquals(BLACK, led(bar.FlightLed));
        // the app reconnects and the PC serves it again
        assertTrue(waitFor(() -> led(bar.SrvLed) == GREEN && led(bar.FlightLed) == GREEN, 20000));
    }

    @Test
    public void aSocketWithoutTheHeilIsRefused() throws Exception {
        open(false);
        assertTrue(waitFor(() -> frap.comm.GetServerPort() != null && led(bar.SocketLed) == GREEN, 5000));
        try (Socket s = new Socket("localhost", frap.comm.GetServerPort())) {
            s.getOutputStream().write("HELLO\u0001THERE\u0000".getBytes(StandardCharsets.UTF_8));
            InputStream in = s.getInputStream();
            assertEquals(-1, in.read());
        }
        assertFalse(led(bar.SrvLed) == GREEN);
    }

    @Test
    public void donateButtonOpensDonate() throws Exception {
        open(false);
        frap.findViewById(R.id.buttonDonate).performClick();
        assertEquals(Donate.class.getName(), shadowOf(frap).getNextStartedActivity().getComponent().getClassName());
        assertTrue(frap.isFinishing());
    }
}
