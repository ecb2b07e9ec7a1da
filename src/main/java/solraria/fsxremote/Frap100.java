/*
 * Builds the autopilot screen and carries traffic both ways over a FsxrLanComm link. onCreate
 * connects the status bar to the link's CanBus and to fsxStatBus, and hooks up the panel's
 * controls. Each button press or knob turn is sent to the PC as a three-word struct through
 * SendStruct. Each received line is split with LanComm.LineSplit and passed to processLine.
 * joinControls fills the buttons and lcds maps before the stream listener is added and
 * comm.Start() runs, so the maps are ready before any line arrives; onDestroy stops the link.
 */
package solraria.fsxremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import bazz.comm.lan.E_LanComm;
import bazz.comm.lan.LanComm;
import bazz.signaling.E_Direction;
import bazz.signaling.I_Events;
import bazz.signaling.I_PigeonMove;
import bazz.signaling.I_PigeonToggle;
import bazz.signaling.Pigeon;

import java.util.HashMap;

/**
 * Main screen: the status bar over the autopilot panel, both joined to the PC through FsxrLanComm.
 * Controls send BUTTON/KNOB commands; BUTTON, LCD and STATUS lines from the PC reach their views.
 */
public class Frap100 extends Activity {

    /**
     * Created in onCreate and stopped in onDestroy; both views and listeners use it in between.
     */
    FsxrLanComm comm;
    myStatusBar statusBar;
    GAP_Sections_Holder sections;
    /**
     * Carries the states parsed from STATUS lines to the status bar, which is subscribed in
     * onCreate.
     */
    Pigeon<myStatusBar.E_FsxStatus> fsxStatBus = new Pigeon<>();

    /**
     * Keyed by each button's buttonText, which is the same word that BUTTON lines carry second.
     */
    HashMap<String, GapButton> buttons = new HashMap<>();
    HashMap<String, GapLcd> lcds = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frap100);

        sections = findViewById(R.id.sections);
        statusBar = new myStatusBar(this);
        comm = new FsxrLanComm();

        statusBar.setCommBus(comm.CanBus());
        statusBar.setFsxStatBus(fsxStatBus);
        comm.CanBus().AddListener(new I_Events<E_LanComm>() {

            public void OnEvent(E_LanComm message, Object sender) {

                // Shows the listening address as "ip:port" once the server socket is open; other
                // link events are handled by the status bar itself.
                if (message == E_LanComm.SERVER_OPEN)
                    statusBar.IpPortLabel.setText(comm.GetServerIP() + ":" + comm.GetServerPort());
            }
        });

        final View panel = findViewById(R.id.panel);
        panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {

                // The listener removes itself, so the interspace is set only once, after the first
                // layout gives both views real heights.
                panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // For example, a panel 800 pixels high holding sections 700 high passes 100 free
                // pixels to setInterspace.
                sections.setInterspace(panel.getHeight() - sections.getHeight());
            }
        });

        findViewById(R.id.buttonDonate).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivity(new Intent(Frap100.this, Donate.class));
                // The main screen is closed rather than kept under Donate.
                finish();
            }
        });

        joinControls();
        comm.StreamReceivedEvent().AddListener(new I_Events<String>() {

            public void OnEvent(String line, Object sender) {

                processLine(LanComm.LineSplit(line));
            }
        });
        // Started last, so every listener above is registered before the link can raise events or
        // deliver lines.
        comm.Start();
    }

    @Override
    protected void onDestroy() {

        // Stops the link before the activity goes away.
        comm.Stop();
        super.onDestroy();
    }

    private void joinControls() {

        // The sixteen autopilot buttons from sections l2 to l5.
        GapButton[] all = {
                sections.l2.b_gps, sections.l2.b_loc, sections.l2.b_apr, sections.l2.b_bc,
                sections.l2.b_nav, sections.l2.b_hdg, sections.l3.b_sel, sections.l3.b_alt,
                sections.l4.b_co, sections.l4.b_hld, sections.l4.b_athr, sections.l4.b_n1,
                sections.l5.b_fd, sections.l5.b_yd, sections.l5.b_lvl, sections.l5.b_ap };
        for (final GapButton b : all) {
            // A button labelled "AP" is stored under "AP", so "BUTTON AP 1" reaches it and its
            // press sends "BUTTON AP PUSH".
            buttons.put(b.buttonText, b);
            b.Pigeon.AddListener(new I_PigeonToggle.Event() {

                public void Call(Object sender) {

                    comm.SendStruct("BUTTON", b.buttonText, "PUSH");
                }
            });
        }

        for (final GapKnob k : new GapKnob[] {
                sections.l1.knob_crs, sections.l1.knob_hdg, sections.l3.knob_alt, sections.l4.knob_speed }) {
            k.Pigeon.Turn.AddListener(new I_PigeonMove.Event() {

                public void Call(E_Direction dir, Object sender) {

                    // dir.name() gives the direction's constant name, so turning the heading knob
                    // up sends, for example, "KNOB HDG INC".
                    comm.SendStruct("KNOB", k.type, dir.name());
                }
            });
            // A push listener is added only to knobs with hasPush; pushing one sends "KNOB <type>
            // PUSH".
            if (k.hasPush)
                k.Pigeon.Push.AddListener(new I_PigeonToggle.Event() {

                    public void Call(Object sender) {

                        comm.SendStruct("KNOB", k.type, "PUSH");
                    }
                });
        }

        sections.l3.vknob_vs.Pigeon.AddListener(new I_PigeonMove.Event() {

            public void Call(E_Direction dir, Object sender) {

                // The vertical knob has no type field, so its name "VS" is written here.
                comm.SendStruct("KNOB", "VS", dir.name());
            }
        });

        // The keys are the names that LCD lines carry second, such as "LCD HDG 270".
        lcds.put("CRS", sections.l1.lcd_crs);
        lcds.put("HDG", sections.l1.lcd_hdg);
        lcds.put("ALT", sections.l3.lcd_alt);
        lcds.put("VS", sections.l3.lcd_vs);
        lcds.put("SPEED", sections.l4.lcd_speed);
    }

    /**
     * One line from the PC, split into words: BUTTON label value, LCD name text or STATUS name.
     * Any other line (the ping, an unknown word) is ignored.
     */
    void processLine(String[] words) {

        // The word count is checked before any index is read. For example,
        // ["STATUS","FLIGHT_PAUSED"] raises the matching enum constant, and a name with no
        // matching constant raises nothing. ["BUTTON","AP","1"] passes "1" to the AP button's
        // Process. A label missing from the map, or a line of the wrong length, falls through
        // every branch.
        if (words.length == 2 && words[0].equals("STATUS")) {
            for (myStatusBar.E_FsxStatus s : myStatusBar.E_FsxStatus.values())
                if (s.name().equals(words[1]))
                    fsxStatBus.RaiseEvent(s, this);
        }
        else if (words.length == 3 && words[0].equals("BUTTON") && buttons.containsKey(words[1]))
            buttons.get(words[1]).Process(words[2]);
        else if (words.length == 3 && words[0].equals("LCD") && lcds.containsKey(words[1]))
            lcds.get(words[1]).Process(words[2]);
    }
}
