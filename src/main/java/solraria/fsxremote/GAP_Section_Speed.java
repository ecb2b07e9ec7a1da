/*
 * Builds the speed panel from a background image, four GapButton views, one GapKnob typed SPEED
 * without push, and a three-digit GapLcd showing "---", all scaled from a 1200-pixel-wide
 * reference. myInit creates the children, sizes them from the display width through
 * setActualParams and adds them after the image so they draw on top. onSizeChanged reruns
 * setActualParams when the width changes. Every child is centred vertically, and bottom margins
 * nudge some of them upward. getStandardHeight and setStandardHeight derive a height from the
 * background bitmap's aspect ratio and apply it as LinearLayout params.
 */
package solraria.fsxremote;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

class GAP_Section_Speed extends FrameLayout {

	private Context mContext;
	private static final String tag = "my_Logs Speed";
	private int workingWidth;
	private AttributeSet mAttr;
	private int mHeight;
	
	ImageView print;
	GapButton b_co, b_hld, b_athr, b_n1;
	GapKnob knob_speed;
	GapLcd lcd_speed; 
	
	public GAP_Section_Speed(Context context) {
		super(context);
		workingWidth = 0;
		mContext = context;
		myInit();
	}
	
	public GAP_Section_Speed(Context context, AttributeSet attrs) {
		super(context, attrs);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}
	
	public GAP_Section_Speed(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GAP_Section_Speed(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	private void myInit() {
		
		print = new ImageView(mContext);
		print.setImageResource(R.drawable.frap_gap_print_ap_speed);
		print.setAdjustViewBounds(true);

		FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		par.gravity = Gravity.CENTER;
		print.setLayoutParams(par);
		this.addView(print);
		
		b_co = new GapButton(mContext, "C/O");
		b_hld = new GapButton(mContext, "HLD");
		b_athr = new GapButton(mContext, "ATHR");
		b_n1 = new GapButton(mContext, "N1");

		knob_speed = new GapKnob(mContext);
		knob_speed.hasPush = false;
		knob_speed.type = "SPEED";

		lcd_speed = new GapLcd(mContext, GapLcd.Lcd_types.DIGITS_3);
		lcd_speed.setText("---");
		
		// Sizing from the display width first gives each child params before it is added; addView
		// keeps those params rather than replacing them.
		workingWidth = getResources().getDisplayMetrics().widthPixels;
		setActualParams(workingWidth);
		this.addView(b_co);
		this.addView(b_hld);
		this.addView(b_athr);
		this.addView(b_n1);
		this.addView(lcd_speed);
		this.addView(knob_speed);
	}
	
	@SuppressWarnings("deprecation")
	private int getStandardHeight() { 
		
		// The cast requires the resource to be a BitmapDrawable; any other drawable type throws
		// ClassCastException.
		BitmapDrawable bd = (BitmapDrawable) this.getResources().getDrawable(R.drawable.frap_gap_print_ap_speed);
	    int p_height = bd.getBitmap().getHeight();
	    int p_width = bd.getBitmap().getWidth();
	    // The bitmap's height-to-width ratio is scaled to workingWidth; for example, a 1200x300
	    // bitmap gives 0.25, and a 1080 width then gives 270. The int cast truncates rather than
	    // rounds.
	    float p_ratio = (float)p_height/p_width;
	    return (int)(workingWidth * p_ratio); 
	}
	
	private void setStandardHeight(int height) {
		
		// This replaces the view's own params with the LinearLayout kind, which suits a
		// LinearLayout parent; the width stays MATCH_PARENT and only the height is fixed.
		this.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
	}
	
	private void setActualParams(int screenWidth) {
		
		// For example, a 600-pixel width gives ratio 0.5, so each button becomes 64, the knob 121,
		// and the LCD Math.round(122.5f)=123 wide by 63 tall.
		final float ratio = screenWidth / 1200f;
		
		final int b_size = 128;
		final int b_bott = 2;
	
		final int b_co_right = 501;
		final int b_hld_right = 656;
		final int b_athr_left = 202;
		final int b_n1_left = 48;
		
		final int knob_size = 242;
		final int knob_right = 264;
		final int knob_bott = 6;
		
		final int lcd_height = 125;
		final int lcd_width = 245;
		final int lcd_right = 21;
		final int lcd_bott = 7;
		
		int act_b_size = Math.round(b_size * ratio);
		int act_b_bott = Math.round(b_bott * ratio);
		int act_b_co_right = Math.round(b_co_right * ratio);
		int act_b_hld_right = Math.round(b_hld_right * ratio);
		int act_b_athr_left = Math.round(b_athr_left * ratio);
		int act_b_n1_left = Math.round(b_n1_left * ratio);
		
		int act_knob_size = Math.round(knob_size * ratio);
		int act_knob_right = Math.round(knob_right * ratio);
		int act_knob_bott = Math.round(knob_bott * ratio);
		
		int act_lcd_height = Math.round(lcd_height * ratio);
		int act_lcd_width = Math.round(lcd_width * ratio);
		int act_lcd_right = Math.round(lcd_right * ratio);
		int act_lcd_bott = Math.round(lcd_bott * ratio);
		
		LayoutParams par_b_co = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_hld = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_athr = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_n1 = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_knob = new FrameLayout.LayoutParams(act_knob_size, act_knob_size);
		LayoutParams par_lcd = new FrameLayout.LayoutParams(act_lcd_width, act_lcd_height);
		
		// Under CENTER_VERTICAL gravity, FrameLayout offsets a child by topMargin minus
		// bottomMargin, so these bottom margins lift the buttons slightly above centre; at ratio
		// 0.5 the lift is round(1.0)=1 pixel.
		par_b_n1.bottomMargin = act_b_bott;
		par_b_athr.bottomMargin = act_b_bott;
		par_b_hld.bottomMargin = act_b_bott;
		par_b_co.bottomMargin = act_b_bott;

		par_b_co.rightMargin = act_b_co_right;
		par_b_hld.rightMargin = act_b_hld_right;

		// Four children hang from the right edge, spread outward by right margin: the LCD at 21,
		// the knob at 264, C/O at 501 and HLD at 656 reference pixels.
		par_lcd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		par_knob.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		par_b_hld.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		par_b_co.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		par_b_athr.leftMargin = act_b_athr_left;
		par_b_n1.leftMargin = act_b_n1_left;

		par_b_n1.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		par_b_athr.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		par_knob.rightMargin = act_knob_right;
		par_knob.bottomMargin = act_knob_bott;

		par_lcd.rightMargin = act_lcd_right;
		par_lcd.bottomMargin = act_lcd_bott;
		
		b_co.setLayoutParams(par_b_co);
		b_hld.setLayoutParams(par_b_hld);
		b_athr.setLayoutParams(par_b_athr);
		b_n1.setLayoutParams(par_b_n1);
		knob_speed.setLayoutParams(par_knob);
		lcd_speed.setLayoutParams(par_lcd);
		
		b_co.setActParams(act_b_size);
		b_hld.setActParams(act_b_size);
		b_athr.setActParams(act_b_size);
		b_n1.setActParams(act_b_size);
		lcd_speed.setActParams(act_lcd_height);
		knob_speed.setActualParams(act_knob_size);
	}
	
	@Override
	public void onMeasure(int widthMS, int heightMS) {
		
		super.onMeasure(widthMS, heightMS);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	
		// Recomputes only on a width change; workingWidth is updated first and then passed in.
		if (w != workingWidth) {
			workingWidth = w;
			setActualParams(workingWidth);
		}

		super.onSizeChanged(w, h, oldw, oldh);

	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
	}
	

}
