/*
 * Builds a panel of six labelled GapButton views laid over a background image, with every button's
 * size and position scaled from a 1200-pixel-wide reference layout. Each constructor leads to
 * myInit, which adds the image first, creates the buttons, sizes them from the display width and
 * only then adds them, so the image is drawn underneath. onSizeChanged reruns setActualParams
 * whenever the real width differs from the last one used, replacing each button's layout params.
 * Two buttons are anchored to the top-left corner and four to the top-right.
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

class GAP_Section_Lnav_Bottom extends FrameLayout {

	private Context mContext;
	private static final String tag = "my_Logs Lnav Bottom";
	/**
	 * Width in pixels that the current button params were computed from; it is zero until myInit
	 * stores the display width, and onSizeChanged compares against it to skip recomputing when
	 * only the height changes.
	 */
	private int workingSize;
	private AttributeSet mAttr;
		
	GapButton b_gps, b_loc, b_apr, b_bc, b_nav, b_hdg;
		
	public GAP_Section_Lnav_Bottom(Context context) {
		super(context);
		workingSize = 0;
		mContext = context;
		myInit();
	}
	
	public GAP_Section_Lnav_Bottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		workingSize = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}
	
	public GAP_Section_Lnav_Bottom(Context context, AttributeSet attrs,	int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		workingSize = 0;
		mContext = context;
		mAttr = attrs;
		myInit();

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GAP_Section_Lnav_Bottom(Context context, AttributeSet attrs,	int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		workingSize = 0;
		mContext = context;
		mAttr = attrs;
		myInit();

	}

	private void myInit() {
		
		ImageView print = new ImageView(mContext);
		print.setImageResource(R.drawable.frap_gap_print_lnav_butt);
		// With adjustViewBounds and a WRAP_CONTENT height, the image's height follows the
		// drawable's aspect ratio across the full width, so the panel grows taller as it gets
		// wider.
		print.setAdjustViewBounds(true);

		FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		par.gravity = Gravity.CENTER;
		print.setLayoutParams(par);
		this.addView(print);
		
		b_gps = new GapButton(mContext, "GPS");
		b_loc = new GapButton(mContext, "LOC");
		b_apr = new GapButton(mContext, "APR");
		b_bc = new GapButton(mContext, "B/C");
		b_nav = new GapButton(mContext, "NAV");
		b_hdg = new GapButton(mContext, "HDG");
		
		// The display width is only a first value so the buttons already have params before the
		// first layout pass; addView below keeps a child's existing params instead of replacing
		// them.
		workingSize = getResources().getDisplayMetrics().widthPixels;
		setActualParams(workingSize);
	
		this.addView(b_gps);
		this.addView(b_loc);
		this.addView(b_apr);
		this.addView(b_bc);
		this.addView(b_nav);
		this.addView(b_hdg);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Only a width change matters because every size and offset scales with width alone;
		// giving the children new params makes them request another layout.
		if (workingSize != w) {
			workingSize = w;
			setActualParams(workingSize);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onMeasure(int widthMS, int heightMS) {
		
		super.onMeasure(widthMS, heightMS);
	}
	
	private void setActualParams(int availWidth) {

		// Every reference value below is in pixels of a 1200-wide design; on a 1080-pixel width
		// the ratio is 0.9, so the 128 button becomes round(115.2)=115, the 21 top offset 19 and
		// the 44 GPS left margin 40.
		final float ratio = availWidth / 1200f;
		
		final int b_size = 128;
		final int b_top = 21;
	
		final int b_gps_left = 44;
		final int b_loc_left = 179;
		final int b_apr_right = 612;
		final int b_bc_right = 465;
		final int b_nav_right = 186;
		final int b_hdg_right = 46;
	
		int act_b_size = Math.round(b_size * ratio);
		int act_b_top = Math.round(b_top * ratio);
		int act_b_gps_left = Math.round(b_gps_left * ratio);
		int act_b_loc_left = Math.round(b_loc_left * ratio);
		int act_b_apr_right = Math.round(b_apr_right * ratio);
		int act_b_bc_right = Math.round(b_bc_right * ratio);
		int act_b_nav_right = Math.round(b_nav_right * ratio);
		int act_b_hdg_right = Math.round(b_hdg_right * ratio);
		
		LayoutParams par_b_gps = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_loc = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_apr = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_bc = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_nav = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_hdg = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		
		par_b_hdg.width = act_b_size;
		par_b_nav.width = act_b_size;
		par_b_bc.width = act_b_size;
		par_b_apr.width = act_b_size;
		par_b_loc.width = act_b_size;
		par_b_gps.width = act_b_size;

		par_b_hdg.height = act_b_size;
		par_b_nav.height = act_b_size;
		par_b_bc.height = act_b_size;
		par_b_apr.height = act_b_size;
		par_b_loc.height = act_b_size;
		par_b_gps.height = act_b_size;
		
		par_b_hdg.topMargin = act_b_top;
		par_b_nav.topMargin = act_b_top;
		par_b_bc.topMargin = act_b_top;
		par_b_apr.topMargin = act_b_top;
		par_b_loc.topMargin = act_b_top;
		par_b_gps.topMargin = act_b_top;

		// Under TOP|RIGHT gravity the right margins count from the panel's right edge, so at ratio
		// 1 the APR button's right side is at x=1200-612=588 and its left side at 588-128=460.
		par_b_gps.leftMargin = act_b_gps_left;
		par_b_loc.leftMargin = act_b_loc_left;
		par_b_apr.rightMargin = act_b_apr_right;
		par_b_bc.rightMargin = act_b_bc_right;
		par_b_nav.rightMargin = act_b_nav_right;
		par_b_hdg.rightMargin = act_b_hdg_right;

		par_b_loc.gravity = Gravity.TOP|Gravity.LEFT;
		par_b_gps.gravity = Gravity.TOP|Gravity.LEFT;
		par_b_hdg.gravity = Gravity.TOP|Gravity.RIGHT;
		par_b_nav.gravity = Gravity.TOP|Gravity.RIGHT;
		par_b_bc.gravity = Gravity.TOP|Gravity.RIGHT;
		par_b_apr.gravity = Gravity.TOP|Gravity.RIGHT;
		
		b_gps.setLayoutParams(par_b_gps);
		b_loc.setLayoutParams(par_b_loc);
		b_apr.setLayoutParams(par_b_apr);
		b_bc.setLayoutParams(par_b_bc);
		b_nav.setLayoutParams(par_b_nav);
		b_hdg.setLayoutParams(par_b_hdg);
		
		// Each button's own setActParams receives the same scaled side length that its new layout
		// params use.
		b_gps.setActParams(act_b_size);
		b_loc.setActParams(act_b_size);
		b_apr.setActParams(act_b_size);
		b_bc.setActParams(act_b_size);
		b_nav.setActParams(act_b_size);
		b_hdg.setActParams(act_b_size);
}

}
