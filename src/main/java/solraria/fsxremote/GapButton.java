package solraria.fsxremote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bazz.display.I_DisplayProcessor;
import bazz.exceptions.ArgumentException;
import bazz.signaling.I_PigeonToggle;
import bazz.signaling.PigeonToggle;

/**
 * Two-state button: a background, an off LED, an on LED shown only in state ON, and a label image.
 * State is set through the Process overloads; touches are reported through Pigeon.
 */
class GapButton extends FrameLayout implements I_DisplayProcessor{
    private static final String tag = "my_Logs GApButton";

    /**
     * Indicates use of vibrate requested
     * Set externally by calling SetVibrate
     */
    private boolean vibrate = true;
    /**
     * Object types and instances definitions and declarations
     */
    public enum ButtonStates {
        ON,
        OFF
    }
    /**
     * Starts OFF, matching ledOn starting INVISIBLE.
     */
    private volatile ButtonStates state = ButtonStates.OFF;
    /**
     * An instance of the event Broker which publishes/notifies a state
     */
    public I_PigeonToggle Pigeon = new PigeonToggle();
    /**
     * Views and other references instances
     */
    private Context mContext;
    /**
     * The button elements are kept in these views
     */
    private ImageView ledOff, ledOn, text;
    private Vibrator vib;
// constructors and init methods
    public GapButton(Context context, AttributeSet attrs, int defStyleAttr, String label) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        buttonText = label;
        myInit();
    }

    public GapButton(Context context, AttributeSet attrs, String label) {
        super(context, attrs);
        mContext = context;
        buttonText = label;
        myInit();
    }

    String buttonText;

    public GapButton(Context context, String label) {
        super(context);
        mContext = context;
        buttonText = label;
        myInit();
    }

    private void myInit() {

        // Background of the button
        this.setBackgroundResource(R.drawable.frap_gapb_bg);

        // Instantiate Led Off and add it to display before Led On
        ledOff = new ImageView(mContext);
        ledOff.setImageResource(R.drawable.frap_gapb_led_off);
        ledOff.setAdjustViewBounds(true);
        this.addView(ledOff);

        /**
         * Instantiate Led On
         * State of this view will be changed to VISIBLE by LedOn.
         */
        ledOn = new ImageView(mContext);
        ledOn.setImageResource(R.drawable.frap_gapb_led_on);
        ledOn.setVisibility(View.INVISIBLE);
        ledOn.setAdjustViewBounds(true);
        // ledOn is added after ledOff so, when visible, it is drawn over it.
        this.addView(ledOn);

        // Add the given text to a view
        text = new ImageView(mContext);
        // A label not listed leaves the text image empty; a null label throws NullPointerException
        // from the String switch.
        switch (buttonText) {
            case "AP":
                text.setImageResource(R.drawable.frap_gapb_text_ap);
                break;
            case "YD":
                text.setImageResource(R.drawable.frap_gapb_text_yd);
                break;
            case "LVL":
                text.setImageResource(R.drawable.frap_gapb_text_lvl);
                break;
            case "FD":
                text.setImageResource(R.drawable.frap_gapb_text_fd);
                break;
            case "C/O":
                text.setImageResource(R.drawable.frap_gapb_text_co);
                break;
            case "HLD":
                text.setImageResource(R.drawable.frap_gapb_text_hld);
                break;
            case "ATHR":
                text.setImageResource(R.drawable.frap_gapb_text_athr);
                break;
            case "N1":
                text.setImageResource(R.drawable.frap_gapb_text_n1);
                break;
            case "SEL":
                text.setImageResource(R.drawable.frap_gapb_text_sel);
                break;
            case "ALT":
                text.setImageResource(R.drawable.frap_gapb_text_alt);
                break;
            case "HDG":
                text.setImageResource(R.drawable.frap_gapb_text_hdg);
                break;
            case "NAV":
                text.setImageResource(R.drawable.frap_gapb_text_nav);
                break;
            case "B/C":
                text.setImageResource(R.drawable.frap_gapb_text_bc);
                break;
            case "APR":
                text.setImageResource(R.drawable.frap_gapb_text_apr);
                break;
            case "LOC":
                text.setImageResource(R.drawable.frap_gapb_text_loc);
                break;
            case "GPS":
                text.setImageResource(R.drawable.frap_gapb_text_gps);
                break;
        }
        text.setAdjustViewBounds(true);
        // The label is added last so it is drawn above both LEDs.
        this.addView(text);

            /**
             * The Vibrator system service is obtained here.
             * It is not obtained in the editor's graphic representation.
             */
        if (!isInEditMode()) {
            // In edit mode vib stays null.
            vib = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        // The context is dropped here, so anything needing it must happen inside myInit.
        mContext = null;        // No need anymore
    }
    /**
     * Set layout params according to actual (real) sizes
     * size value is the actual size of the element - i.e. size in pixels as seen on screen
     * The actual sizes are calculated according to proportions to the design sizes
     * @param buttonSize size of button in actual pixels
     */
    void setActParams(int buttonSize) {
        /**
         * Constants below are proportion measures in the design, expressed as ratio to the button size
         * W_PROP is the ratio between width of the LEDs and buttonSize
         *
         * LED_TEXT_DIST is applied to the first margin to get the top margin of the LEDs
         */
        final double W_PROP = 0.667, FIRST_MARGIN_PROP = 0.229, LED_TEXT_DIST = 0.863, TEXT_PROP = 0.23, TEXT_SHIFT_PROP = 0.219;

        // calculate the actual margins and width to apply
        final int LED_WIDTH = (int) Math.round(W_PROP * buttonSize);
        final int LED_FIRST_TOP_MARGIN = (int) Math.round(FIRST_MARGIN_PROP * buttonSize);
        // Derived from the already rounded first margin, not from buttonSize: round(0.863 * 29) =
        // 25.
        final int LED_LAST_MARGIN = (int) Math.round(LED_TEXT_DIST * LED_FIRST_TOP_MARGIN);
        final int TEXT_HEIGHT = (int) Math.round(TEXT_PROP * buttonSize);
        final int TEXT_BOTTOM_MARGIN = (int) Math.round(TEXT_SHIFT_PROP * buttonSize);

        // Set the actual margins for all LEDs
        FrameLayout.LayoutParams ledlp = new FrameLayout.LayoutParams( LED_WIDTH, LayoutParams.WRAP_CONTENT);
        ledlp.topMargin = LED_LAST_MARGIN;
        ledlp.gravity = Gravity.CENTER | Gravity.TOP;
        ledOff.setLayoutParams(ledlp);
        // Both LEDs share one params object, so they occupy identical bounds and the on LED covers
        // the off LED exactly.
        ledOn.setLayoutParams(ledlp);

        /**
         * Set actual values for text
         */
        FrameLayout.LayoutParams lp_text = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, TEXT_HEIGHT);
        lp_text.bottomMargin = TEXT_BOTTOM_MARGIN;
        lp_text.gravity = Gravity.CENTER | Gravity.BOTTOM;
        text.setLayoutParams( lp_text);
    }

    @Override
    public boolean Process(Object object) throws ArgumentException {
        // Always throws: only strings, numbers, booleans, their arrays and ButtonStates are
        // accepted.
        throw new ArgumentException();
    }

    @Override
    public boolean Process(Object[] object) throws ArgumentException {
        throw new ArgumentException();
    }

    @Override
    public boolean Process(String string) {
        boolean res = false;
        int le = string.length();
        // Accepts a single digit, "ON" or "OFF"; anything else returns false without changing
        // state.
        if ((le == 0) || (le > 3)) {
            return res;
        }

        ButtonStates reqState;

        // If processing a single digit than process it first as an integer number
        if (le == 1) {
            try {
                int i = Integer.parseInt( string);
                // "1" gives ON and "0" gives OFF; any other digit returns false.
                res = Process( i);
            } catch (NumberFormatException n) {
                return res;
            }
        }

        // If not a number than most probably ON/OFF
        else {
            switch (string) {
                case "ON":
                    reqState = ButtonStates.ON;
                    break;
                case "OFF":
                    reqState = ButtonStates.OFF;
                    break;
                default:
                    return res;
            }
            res = Process(reqState);
        }

        return res;
    }

    @Override
    public boolean Process(int i) {
        ButtonStates reqState;

        switch (i) {
            case 0:
                reqState = ButtonStates.OFF;
                break;
            case 1:
                reqState = ButtonStates.ON;
                break;
            default:
                return false;
        }
        return this.Process( reqState);
    }

    @Override
    public boolean Process(double d) {
        // The cast truncates toward zero: 1.9 gives ON, 0.5 and -0.9 give OFF, 2.0 returns false.
        int i = (int) d;

        ButtonStates reqState;

        switch (i) {
            case 0:
                reqState = ButtonStates.OFF;
                break;
            case 1:
                reqState = ButtonStates.ON;
                break;
            default:
                return false;
        }
        return this.Process( reqState);
    }

    @Override
    public boolean Process(float f) {
        // Truncates as in Process(double): 1.9f gives ON, 0.5f gives OFF.
        int i = (int) f;

        ButtonStates reqState;

        switch (i) {
            case 0:
                reqState = ButtonStates.OFF;
                break;
            case 1:
                reqState = ButtonStates.ON;
                break;
            default:
                return false;
        }
        return this.Process( reqState);
    }

    @Override
    public boolean Process(String[] string) {
        // Only the first element counts; an empty array returns false.
        return (string.length >= 1) && this.Process( string[0]);
    }

    @Override
    public boolean Process(int[] i) {
        return (i.length >= 1) && this.Process( i[0]);
    }

    @Override
    public boolean Process(double[] d) {
        return (d.length >= 1) && this.Process( d[0]);
    }

    @Override
    public boolean Process(float[] f) {
        return (f.length >= 1) && this.Process( f[0]);
    }

    @Override
    public boolean Process(boolean b) {
        int i = b ? 1 : 0;
        return Process( i);
    }

    @Override
    public boolean Process(boolean[] b) {
        return (b.length >= 1) && this.Process( b[0] ? 1 : 0);
    }

    public boolean Process( ButtonStates state) {

        // The same state returns true without redrawing or vibrating.
        if( state == this.state) {
            return true;
        } else {
            return intProcess( state);
        }
    }

    /**
     * Toggling reaches the requested state because Process calls this only when the requested
     * state differs from the current one; a posted toggle checks again when it runs.
     */
    private boolean intProcess( final ButtonStates state) {

        // local Runnable passed to handlers in order to make call more elegant
        final Runnable doIt = new Runnable() {
            @Override
            public void run() {
                if (GapButton.this.state != state) LedToggle();
            }
        };

        // Views must be changed on the main thread. From any other thread the toggle is posted,
        // and true is returned before the LED actually changes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Create a handler associated to the main thread
            Handler uiHandler = new Handler(Looper.getMainLooper());
            // And run the code in the desired UI oriented thread
            uiHandler.post( doIt);
        } else {
            // Already running in the UI thread
            LedToggle();
        }
        return true;
    }

    public GapButton.ButtonStates GetState() {
            return this.state;
    }


        /**
         * Routine handles user's touch of the button
         * by calling the attached Pigeon
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {

            // Let the pigeon perform its intended operations
            Pigeon.Call( this);
            // Returning false leaves the gesture unconsumed, so this view receives only the
            // initial down event and Pigeon is called once per touch.
            return false;
        }

    /**
     * Toggles the led, then requests vibration if requested
     * Vibration may be turned on or off by calling SetVibrate() and GetVibrate() from the
     * button's containing class
     */
    public void LedToggle() {
            if( state == ButtonStates.OFF) {
                LedOn();
            } else {
                LedOff();
            }
            if( vibrate) vib.vibrate(500);
        }

        /**
         * After led on is set, the routine requests the vibration function to do the vibration job
         * if requested
         * Vibration may be turned on or off by calling SetVibrate() and GetVibrate() from the
         * button's containing class
         */
        public void LedOn() {
            // Only ledOn's visibility changes; ledOff stays visible beneath it.
            ledOn.setVisibility(View.VISIBLE);
            state = ButtonStates.ON;
            if( vibrate) vib.vibrate(500);
        }

        /**
         * After led off is set, the routine requests the vibration function to do the vibration job
         * if requested
         * Vibration may be turned on or off by calling SetVibrate() and GetVibrate() from the
         * button's containing class
         */
        public void LedOff() {
            ledOn.setVisibility(View.INVISIBLE);
            state = ButtonStates.OFF;
            if (vibrate) vib.vibrate(500);
        }


    /**
     * Affects later LED changes only.
     */
    public void SetVibrate( boolean state) {
        this.vibrate = state;
    }

    public boolean GetVibrate() {
        return this.vibrate;
    }
    }
