/*
 * Builds a panel with a background image, two three-digit GapLcd displays showing "---", and two
 * pushable, vibrating GapKnob controls typed CRS and HDG, all scaled from a 1200-pixel-wide
 * reference. myInit configures the children, sizes them from the display width through
 * setActualParams and adds them after the image so they draw above it. onSizeChanged calls
 * setActualParams again with the new width whenever it differs from workingWidth. The CRS display
 * and knob sit against the left edge and the HDG pair mirrors them on the right, all centred
 * vertically.
 */
package solraria.fsxremote;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

class GAP_Section_Lnav_Top extends FrameLayout {

	private Context mContext;
	private static final String tag = "My_Logs Lnav Top";
	/**
	 * Width the current child params were built for; it is zero only until myInit sets it to the
	 * display width.
	 */
	private int workingWidth;
	private AttributeSet mAttr;
	private ImageView print;
	
	GapKnob knob_crs, knob_hdg;
	GapLcd lcd_crs, lcd_hdg; 
	
	public GAP_Section_Lnav_Top(Context context) {
		super(context);
		workingWidth = 0;
		mContext = context;
		myInit();
	}
	
	public GAP_Section_Lnav_Top(Context context, AttributeSet attrs) {
		super(context, attrs);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	public GAP_Section_Lnav_Top(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GAP_Section_Lnav_Top(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	private void myInit() {
		
		print = new ImageView(mContext);
		print.setImageResource(R.drawable.frap_gap_print_lnav_knob);
		print.setAdjustViewBounds(true);

		FrameLayout.LayoutParams parPrint = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		parPrint.gravity = Gravity.CENTER;
		print.setLayoutParams(parPrint);
		this.addView(print);
		
		lcd_crs = new GapLcd(mContext);
		lcd_hdg = new GapLcd(mContext);
		lcd_crs.setType(GapLcd.Lcd_types.DIGITS_3);
		lcd_hdg.setType(GapLcd.Lcd_types.DIGITS_3);
		lcd_crs.setText("---");
		lcd_hdg.setText("---");
		
		knob_crs = new GapKnob(mContext);
		knob_hdg = new GapKnob(mContext);
		knob_crs.hasPush = knob_hdg.hasPush = true;
		knob_crs.vibrate = knob_hdg.vibrate = true;
		

		knob_crs.setType("CRS");
		knob_hdg.setType("HDG");
		
		// Sizing from the display width before any layout gives every child params before it is
		// added; addView keeps those params.
		workingWidth = getResources().getDisplayMetrics().widthPixels;
		setActualParams(workingWidth);
		this.addView(lcd_crs);
		this.addView(lcd_hdg);
		this.addView(knob_crs);
		this.addView(knob_hdg);
	}
	
	private void setActualParams(int w) 
	{		
		// For example, a 720-pixel width gives ratio 0.6, turning the 242 knob into
		// round(145.2)=145, the 245x125 LCD into 147x75 and the 35 CRS LCD margin into 21.
		final float ratio = w / 1200f;
		
		final int lcd_width = 245;
		final int lcd_height = 125;
		final int lcd_bott = 42;
		
		final int lcd_crs_left = 35;
		final int lcd_hdg_right = 35;
		final int knob_size = 242;
		final int knob_bott = -16;
		
		final int knob_crs_left = 296;
		final int knob_hdg_right = 294;
		
		int act_lcd_width = Math.round(lcd_width * ratio);
		int act_lcd_height = Math.round(lcd_height * ratio);
		int act_lcd_bott = Math.round(lcd_bott * ratio);
		int act_lcd_crs_left = Math.round(lcd_crs_left * ratio);
		int act_lcd_hdg_right = Math.round(lcd_hdg_right * ratio);
		int act_knob_size = Math.round(knob_size * ratio);
		int act_knob_bott = Math.round(knob_bott * ratio);
		int act_knob_crs_left = Math.round(knob_crs_left * ratio);
		int act_knob_hdg_right = Math.round(knob_hdg_right * ratio);

		LayoutParams par_lcd_hdg = new FrameLayout.LayoutParams(act_lcd_width, act_lcd_height);
		LayoutParams par_lcd_crs = new FrameLayout.LayoutParams(act_lcd_width, act_lcd_height);
		LayoutParams par_knob_hdg = new FrameLayout.LayoutParams(act_knob_size, act_knob_size);
		LayoutParams par_knob_crs = new FrameLayout.LayoutParams(act_knob_size, act_knob_size);
		
		par_lcd_crs.leftMargin = act_lcd_crs_left;
		par_lcd_crs.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		lcd_crs.setLayoutParams(par_lcd_crs);
		lcd_crs.setActParams(act_lcd_height);
		par_lcd_hdg.rightMargin = act_lcd_hdg_right;
		par_lcd_hdg.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		
		lcd_hdg.setLayoutParams(par_lcd_hdg);
		lcd_hdg.setActParams(act_lcd_height);
		
		// The knob's 296 left margin clears the LCD, which ends at 35+245=280, so the knob starts
		// about 16 scaled pixels to the right of the LCD.
		par_knob_crs.leftMargin = act_knob_crs_left;
		par_knob_crs.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		knob_crs.setLayoutParams(par_knob_crs);
		knob_crs.setActualParams(act_knob_size);
		
		par_knob_hdg.rightMargin = act_knob_hdg_right;
		par_knob_hdg.gravity = Gravity.RIGHT |Gravity.CENTER_VERTICAL;
		knob_hdg.setLayoutParams(par_knob_hdg);
		knob_hdg.setActualParams(act_knob_size);
		
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	
		// workingWidth is compared before it is updated; a change in height alone leaves the
		// params as they are.
		if (workingWidth != w) {
			setActualParams(w);
			workingWidth = w;
		}

		super.onSizeChanged(w, h, oldw, oldh);

	}

}
