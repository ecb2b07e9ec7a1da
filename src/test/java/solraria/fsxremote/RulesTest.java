package solraria.fsxremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bazz.comm.lan.LanComm;
import bazz.exceptions.ArgumentException;
import bazz.exceptions.InvalidAdscAddress;
import bazz.signaling.E_Direction;
import bazz.signaling.I_Events;
import bazz.signaling.Pigeon;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lcdShowsWhatFitsPaddedLeftAndBlanksUnknownCharacters() {
        GapLcd lcd = new GapLcd(context, GapLcd.Lcd_types.DIGITS_3);
        assertTrue(lcd.Process("42"));
        assertEquals(" 42", lcd.getText());
        assertFalse(lcd.Process("1000"));
        assertEquals(" 42", lcd.getText());
        lcd.setText("-.x");
        assertEquals("-. ", lcd.getText());
        assertTrue(lcd.Process(new String[] {"7"}));
        assertEquals("  7", lcd.getText());
        assertFalse(lcd.Process(new String[] {"1000"}));
        lcd.setType(GapLcd.Lcd_types.DIGITS_5);
        lcd.setText("12345");
        assertEquals("12345", lcd.getText());

        GapLcd five = new GapLcd(context, GapLcd.Lcd_types.DIGITS_5);
        assertTrue(five.Process(-900));
        assertEquals(" -900", five.getText());
    }

    @Test
    public void buttonTakesZeroOneOnOffAndRefusesTheRest() throws Exception {
        GapButton b = new GapButton(context, "AP");
        assertTrue(b.Process("1"));
        assertEquals(GapButton.ButtonStates.ON, b.GetState());
        assertTrue(b.Process("OFF"));
        assertEquals(GapButton.ButtonStates.OFF, b.GetState());
        assertTrue(b.Process("ON"));
        assertEquals(GapButton.ButtonStates.ON, b.GetState());
        assertTrue(b.Process("0"));
        assertEquals(GapButton.ButtonStates.OFF, b.GetState());
        for (String bad : new String[] {"2", "X", "", "PUSH", "on"})
            assertFalse(bad, b.Process(bad));
        assertEquals(GapButton.ButtonStates.OFF, b.GetState());
        Thread background = new Thread(() -> {
            b.Process("1");
            b.Process("1");
        });
        background.start();
        background.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GapButton.ButtonStates.ON, b.GetState());
        try {
            b.Process((Object) "1");
            fail();
        } catch (ArgumentException expected) {
        }
        try {
            b.Process(new Object[] {"1"});
            fail();
        } catch (ArgumentException expected) {
        }
    }

    @Test
    public void interspaceMarginsAddUpToTheFreeSpace() {
        GAP_Sections_Holder holder = new GAP_Sections_Holder(context);
        for (int free : new int[] {100, 11, 0}) {
            holder.setInterspace(free);
            int sum = 0;
            for (int i = 0; i < holder.getChildCount(); i++) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) holder.getChildAt(i).getLayoutParams();
                sum += p.topMargin + p.bottomMargin;
            }
            assertEquals(free, sum);
        }
    }

    @Test
    public void lineSplitTakesTheFirstLineAndSplitsItsWords() {
        assertArrayEquals(new String[] {"LCD", "HDG", "270"}, LanComm.LineSplit("LCD\u0001HDG\u0001270\u0000STATUS\u0001FLIGHT_ON"));
        assertArrayEquals(new String[] {"BUTTON", "AP", "1"}, LanComm.LineSplit("BUTTON\u0001AP\u00011"));
        assertArrayEquals(new String[] {"\u0003"}, LanComm.LineSplit("\u0003\u0000"));
    }

    @Test
    public void vertKnobStepsAtLeastOnePixelWhateverItsSensibility() throws Exception {
        GapVertKnob knob = new GapVertKnob(context);
        new FrameLayout(context).addView(knob);
        knob.setSensibility(0);
        knob.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(347, View.MeasureSpec.EXACTLY));
        knob.layout(0, 0, 100, 347);
        int[] dec = {0};
        knob.Pigeon.AddListener((dir, sender) -> dec[0] += dir == E_Direction.DEC ? 1 : 0);
        knob.setSensibility(1000);
        // dragged on a thread of its own, so that a drag that never ends fails the test
        Thread drag = new Thread(() -> {
            Host.touch(knob, MotionEvent.ACTION_DOWN, 5, 10);
            Host.touch(knob, MotionEvent.ACTION_MOVE, 5, 20);
        });
        drag.setDaemon(true);
        drag.start();
        drag.join(5000);
        assertFalse(drag.isAlive());
        assertEquals(10, dec[0]);
    }

    @Test
    public void lanCommClientIgnoresItsOwnBroadcastAndHandshakesWithAPartner() throws Exception {
        Host.connectWifi();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        LanCommClient client = new LanCommClient(context, port, "FSX").setUdpBroadcastFrequency(100);
        List<String> events = new ArrayList<>();
        client.messageBoard.AddListener((event, sender) -> events.add(event));
        client.start();
        Host.waitFor(() -> false, 1500);
        assertFalse(events.toString(), events.contains("ADSC_OK"));

        try (Socket partner = new Socket("localhost", port)) {
            partner.getOutputStream().write("FIRST_HELLO\u0001FSX\u0001\u0002".getBytes(StandardCharsets.UTF_8));
            byte[] reply = new byte[64];
            int n = partner.getInputStream().read(reply);
            assertEquals("FIRST_REPLY\u0001FSX\u0001\u0002", new String(reply, 0, n, StandardCharsets.UTF_8));
            assertTrue(Host.waitFor(() -> events.contains("TCP_CONNECTED"), 5000));
            client.stop();
            client.stop();
        }
    }

    @Test
    public void adscAddressRefusesABadPortAndStopsBeforeStart() throws Exception {
        LanComm comm = new LanComm(context);
        comm.Stop();
        for (int bad : new int[] {0, -1, 65536}) {
            try {
                comm.SetAdscAddress(bad);
                fail(String.valueOf(bad));
            } catch (InvalidAdscAddress expected) {
            }
        }
        comm.SetAdscAddress(65535);
        assertEquals(Integer.valueOf(65535), comm.GetAdscAddress());
    }

    @Test
    public void pigeonDeliversOnTheListenersHandlerUntilRemoved() throws Exception {
        HandlerThread thread = new HandlerThread("listener");
        thread.start();
        BlockingQueue<Object[]> got = new ArrayBlockingQueue<>(4);
        I_Events<String> listener = (arg, sender) -> got.add(new Object[] {arg, sender, Thread.currentThread()});
        Pigeon<String> pigeon = new Pigeon<>();
        pigeon.AddListener(listener, new Handler(thread.getLooper()));

        pigeon.RaiseEvent("hello", this);
        Object[] event = got.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", event[0]);
        assertSame(this, event[1]);
        assertSame(thread, event[2]);

        pigeon.RaiseEvent("anonymous");
        assertNull(got.poll(5, TimeUnit.SECONDS)[1]);

        pigeon.RemoveListener(listener);
        pigeon.RaiseEvent("gone", this);
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));

        pigeon.AddListener(listener, new Handler(thread.getLooper()));
        pigeon.AddListener(listener, new Handler(thread.getLooper()));
        pigeon.RemoveListener(listener);
        pigeon.RaiseEvent("still there", this);
        assertEquals("still there", got.poll(5, TimeUnit.SECONDS)[0]);
        thread.quit();
    }
}
