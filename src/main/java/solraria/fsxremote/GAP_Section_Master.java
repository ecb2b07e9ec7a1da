/*
 * Builds a panel of four GapButton views (FD, YD, LVL, AP) over a background image, scaled from a
 * 1200-pixel-wide reference and anchored to the bottom edge, with FD and YD on the left and LVL
 * and AP on the right. myInit adds the image first so the buttons draw over it, then sizes the
 * buttons from the display width before adding them. onSizeChanged rebuilds all four buttons'
 * layout params whenever the width differs from the one last used.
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

class GAP_Section_Master extends FrameLayout {

	private Context mContext;
	private static final String tag = "FRAP Master_Section";
	/**
	 * Width the current button params were computed from; myInit sets it to the display width and
	 * onSizeChanged replaces it.
	 */
	private int workingWidth;
	private AttributeSet mAttr;
	
	GapButton b_fd, b_yd, b_lvl, b_ap;
	
	public GAP_Section_Master(Context context) {
		
		super(context);
		workingWidth = 0;
		mContext = context;
		myInit();
	}
	
	public GAP_Section_Master(Context context, AttributeSet attrs) {
		super(context, attrs);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	public GAP_Section_Master(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GAP_Section_Master(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		workingWidth = 0;
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	private void myInit() {
		
		ImageView print = new ImageView(mContext);
		print.setImageResource(R.drawable.frap_gap_print_ap_master);
		print.setAdjustViewBounds(true);

		FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		par.gravity = Gravity.CENTER;
		print.setLayoutParams(par);
		this.addView(print);
		
		b_fd = new GapButton(mContext, "FD");
		b_yd = new GapButton(mContext, "YD");
		b_lvl = new GapButton(mContext, "LVL");
		b_ap = new GapButton(mContext, "AP");
		
		workingWidth = getResources().getDisplayMetrics().widthPixels;
		setActualParams(workingWidth);
	
		this.addView(b_fd);
		this.addView(b_yd);
		this.addView(b_lvl);
		this.addView(b_ap);
	}
	
	private void setActualParams(int availWidth) {

		// For example, a 600-pixel width gives ratio 0.5, so the 128 button becomes 64, the 29
		// bottom margin becomes Math.round(14.5f)=15 because halves round upward, and the FD left
		// margin of 48 becomes 24.
		final float ratio = availWidth / 1200f;
		
		final int b_size = 128;
		final int b_bot = 29;
	
		final int b_ap_right = 54;
		final int b_lvl_right = 201;
		final int b_yd_left = 203;
		final int b_fd_left = 48;
	
		int act_b_size = Math.round(b_size * ratio);
		int act_b_bot = Math.round(b_bot * ratio);
		int act_b_ap_right = Math.round(b_ap_right * ratio);
		int act_b_lvl_right = Math.round(b_lvl_right * ratio);
		int act_b_yd_left = Math.round(b_yd_left * ratio);
		int act_b_fd_left = Math.round(b_fd_left * ratio);
		
		LayoutParams par_b_fd = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_yd = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_lvl = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		LayoutParams par_b_ap = new FrameLayout.LayoutParams(act_b_size, act_b_size);
		
		// All four buttons share one bottom margin, so they sit on a single line above the panel's
		// bottom edge.
		par_b_yd.bottomMargin = act_b_bot;
		par_b_lvl.bottomMargin = act_b_bot;
		par_b_fd.bottomMargin = act_b_bot;
		par_b_ap.bottomMargin = act_b_bot;

		// Under BOTTOM|RIGHT gravity these margins count from the right edge; at ratio 1, AP spans
		// x 1018 to 1146 (1200-54=1146) and LVL spans 871 to 999 (1200-201=999).
		par_b_ap.rightMargin = act_b_ap_right;
		par_b_lvl.rightMargin = act_b_lvl_right;

		par_b_fd.leftMargin = act_b_fd_left;
		par_b_yd.leftMargin = act_b_yd_left;

		
		par_b_lvl.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		par_b_ap.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		par_b_fd.gravity = Gravity.BOTTOM|Gravity.LEFT;
		par_b_yd.gravity = Gravity.BOTTOM|Gravity.LEFT;
		
		b_ap.setLayoutParams(par_b_ap);
		b_lvl.setLayoutParams(par_b_lvl);
		b_fd.setLayoutParams(par_b_fd);
		b_yd.setLayoutParams(par_b_yd);
		
		b_ap.setActParams(act_b_size);
		b_lvl.setActParams(act_b_size);
		b_fd.setActParams(act_b_size);
		b_yd.setActParams(act_b_size);
}
	

	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Recomputes only on a width change, since every size and margin depends on width alone.
		if (workingWidth != w) {
			setActualParams(w);
			workingWidth = w;
		}

		super.onSizeChanged(w, h, oldw, oldh);

	}

}
