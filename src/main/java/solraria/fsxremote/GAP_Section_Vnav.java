package solraria.fsxremote;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Vertical-navigation section: a plate image with SEL and ALT buttons, an ALT knob, a vertical
 * knob and two five-digit LCDs laid over it. Every child size and margin scales from this view's
 * width against a 1200-pixel design width.
 */
class GAP_Section_Vnav extends FrameLayout {

    private static final String tag = "FRAP Vnav";

    /**
     * Pointer to context for easy inner access
     */
    private Context mContext;

    /**
     * Pointer to AttributeSet for easy inner access
     */
    private AttributeSet mAttr;

    /**
     * Buttons, knobs and Lcds with direct access on their actual params
     */
    GapButton b_sel, b_alt;
    GapKnob knob_alt;
    GapVertKnob vknob_vs;
    GapLcd lcd_alt, lcd_vs;

    /**
     * workingWidth caches the "current" actual width of the view,
     * used to recalculate actual sizes on change
     */
    private int workingWidth;

    public GAP_Section_Vnav(Context context) {
        super(context);
        this.mContext = context;
        myInit();
    }

    public GAP_Section_Vnav(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.mAttr = attrs;
        myInit();
    }

    public GAP_Section_Vnav(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        this.mAttr = attrs;
        myInit();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GAP_Section_Vnav(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        this.mAttr = attrs;
        myInit();
    }

    /**
     * Constructor code common for all constructors is placed here
     * Context needs to be valid
     */
    private void myInit() {

        /**
         * Add plate graphics to the view
         */
        ImageView print = new ImageView(mContext);
        print.setImageResource(R.drawable.frap_gap_print_ap_vnav);
        print.setAdjustViewBounds(true);
        // With adjustViewBounds and a WRAP_CONTENT height, the plate's height follows the
        // drawable's aspect ratio at full width, so the plate sets the section's proportions.
        LayoutParams par = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        par.gravity = Gravity.CENTER;
        print.setLayoutParams(par);
        // The plate is added first so it is drawn beneath every control.
        this.addView(print);

        /**
         * Create buttons, knobs and lcds
         */
        b_sel = new GapButton(mContext, "SEL");
        b_alt = new GapButton(mContext, "ALT");
        knob_alt = new GapKnob( mContext);
        knob_alt.hasPush = false;
        knob_alt.vibrate = true;
        knob_alt.setType( "ALT");
        vknob_vs = new GapVertKnob( mContext);
        vknob_vs.vibrate = true;

        lcd_alt = new GapLcd( mContext, GapLcd.Lcd_types.DIGITS_5);
        lcd_vs = new GapLcd( mContext, GapLcd.Lcd_types.DIGITS_5);
        // Five dashes fill the DIGITS_5 display.
        lcd_alt.setText( "-----");
        lcd_vs.setText( "-----");

        /**
         * Initiate setting of actual size params according to current size
         */
        workingWidth = this.getResources().getDisplayMetrics().widthPixels;
        setActualParams( workingWidth);

        /**
         * Add views to the screen
         */
        this.addView( b_sel);
        this.addView( b_alt);
        this.addView( knob_alt);
        this.addView( vknob_vs);
        this.addView( lcd_alt);
        this.addView( lcd_vs);
    }

    /**
     * Calculate actual sizes according to design proportions
     * Set sizes to elements directly and to their layout params
     * @param w current width of window (view)
     */
    private void setActualParams(int w) {
        /**
         * All design dimensions needed for derivation of actual sizes
         *
         * All margins are scaled according to the width
         */
        final int design_width = 1200;

        final int b_size = 128;
        final int b_bot = 4;
        final int b_sel_right = 326;
        final int b_alt_right = 472;

        final int knob_size = 242;
        final int knob_right = 12;
        final int knob_bot = 80;

        final int lcd_width = 353;
        final int lcd_height = 128;
        final int lcd_alt_right = 254;
        final int lcd_alt_bot = 136;

        final int lcd_vs_left = 190;
        final int lcd_vs_bot = 136;

        final int vknob_width = 86;
        final int vknob_height = 300;
        final int vknob_left = 55;
        final int vknob_bot = 4;

        // Float division, so ratio keeps its fraction. With w = 600, ratio = 0.5: b_size 128
        // becomes 64, knob_size 242 becomes 121. Each value is rounded on its own, so a sum of
        // scaled values can differ from the scaled sum by a pixel. w = 0 makes every size 0.
        float ratio = w / (float) design_width;

        /**
         * Calculate actual sizes
         */
        int act_b_size = Math.round(b_size*ratio);
        int act_b_bot = Math.round(b_bot*ratio);
        int act_b_sel_right = Math.round(b_sel_right*ratio);
        int act_b_alt_right = Math.round(b_alt_right*ratio);
        int act_knob_size = Math.round(knob_size*ratio);
        int act_knob_right = Math.round(knob_right*ratio);
        int act_knob_bot = Math.round(knob_bot*ratio);
        int act_lcd_width = Math.round(lcd_width*ratio);
        int act_lcd_height = Math.round(lcd_height*ratio);
        int act_lcd_alt_right = Math.round(lcd_alt_right*ratio);
        int act_lcd_alt_bot = Math.round(lcd_alt_bot*ratio);
        int act_lcd_vs_left = Math.round(lcd_vs_left*ratio);
        int act_lcd_vs_bot = Math.round(lcd_vs_bot*ratio);
        int act_vknob_width = Math.round(vknob_width*ratio);
        int act_vknob_height = Math.round(vknob_height*ratio);
        int act_vknob_left = Math.round(vknob_left*ratio);
        int act_vknob_bot = Math.round(vknob_bot*ratio);

        /**
         * Apply actual sizes to layout params
         */
        LayoutParams par_b_sel = new LayoutParams(act_b_size, act_b_size);
        LayoutParams par_b_alt = new LayoutParams(act_b_size, act_b_size);
        LayoutParams par_knob_alt = new LayoutParams(act_knob_size, act_knob_size);
        LayoutParams par_vknob_vs = new LayoutParams(act_vknob_width, act_vknob_height);
        // LCD width stays WRAP_CONTENT; only the height is scaled and handed to the LCDs below.
        LayoutParams par_lcd_alt = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, act_lcd_height);
        LayoutParams par_lcd_vs = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, act_lcd_height);

        par_b_alt.bottomMargin = act_b_bot;
        par_b_sel.bottomMargin = act_b_bot;
        par_b_sel.rightMargin = act_b_sel_right;
        par_b_alt.rightMargin = act_b_alt_right;
        // With bottom-right gravity, the right and bottom margins are offsets from those edges.
        // SEL and ALT differ only in right margin (326 vs 472 design pixels), so ALT sits 146
        // further left, more than one 128 button width.
        par_b_alt.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        par_b_sel.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        par_knob_alt.rightMargin = act_knob_right;
        par_knob_alt.bottomMargin = act_knob_bot;
        par_knob_alt.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        par_vknob_vs.leftMargin = act_vknob_left;
        par_vknob_vs.bottomMargin = act_vknob_bot;
        // With CENTER_VERTICAL, FrameLayout centres the knob and then shifts it up by bottomMargin
        // (4 design pixels).
        par_vknob_vs.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        par_lcd_alt.rightMargin = act_lcd_alt_right;
        par_lcd_alt.bottomMargin = act_lcd_alt_bot;
        par_lcd_vs.leftMargin = act_lcd_vs_left;
        par_lcd_vs.bottomMargin = act_lcd_vs_bot;
        par_lcd_alt.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        par_lcd_vs.gravity = Gravity.LEFT | Gravity.BOTTOM;

        /**
         * Pass new layout params to the views
         */
        b_alt.setLayoutParams( par_b_alt);
        b_sel.setLayoutParams( par_b_sel);
        knob_alt.setLayoutParams( par_knob_alt);
        vknob_vs.setLayoutParams( par_vknob_vs);
        lcd_alt.setLayoutParams( par_lcd_alt);
        lcd_vs.setLayoutParams( par_lcd_vs);

        /**
         * Instruct Knob and buttons to set their internal components objects according to actual size
         */
        knob_alt.setActualParams( act_knob_size);
        b_alt.setActParams( act_b_size);
        b_sel.setActParams( act_b_size);

        /**
         * Instruct Lcds to set their actual height
         */
        lcd_alt.setActParams( act_lcd_height);
        lcd_vs.setActParams( act_lcd_height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width drives the scaling, so height-only changes skip recomputation. If the
        // display-width estimate was already right, nothing is rebuilt.
        if (w != workingWidth) {
            workingWidth = w;
            setActualParams(workingWidth);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
