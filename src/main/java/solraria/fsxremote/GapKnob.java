/*
 * A rotary knob view that turns touch gestures into increment and decrement signals and an
 * optional push signal. myInit stacks image layers chosen by XML attributes, and a parent must
 * call setActualParams with a pixel size before the knob sizes itself and its drag step.
 * onTouchEvent drives three gestures from fields shared across events: a one-finger vertical drag,
 * a two-finger rotation around the view centre, and a one-second hold near the centre when hasPush
 * is set. Each step fires Pigeon.Turn, may vibrate, and rotates the icon, while a hold fires
 * Pigeon.Push on the UI thread from a background thread.
 */
package solraria.fsxremote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bazz.signaling.E_Direction;
import bazz.signaling.I_PigeonMove;
import bazz.signaling.I_PigeonToggle;
import bazz.signaling.PigeonMove;
import bazz.signaling.PigeonToggle;

class GapKnob extends FrameLayout {

	private Context mContext;
	private AttributeSet mAttr;
	/**
	 * Set only for CRS or HDG types; gates sizing and rotating the icon layer in setActualParams.
	 */
	boolean hasIcon = false;
	/**
	 * Icon angle in degrees, starting at a random value in [0,360) and moved by tickStep for every
	 * emitted step.
	 */
	float rotation = (float) Math.random() * 360f;	
	/**
	 * Read from the knob_push attribute; only when true can a touch-down near the centre start the
	 * hold timer.
	 */
	boolean hasPush = false;
	boolean vibrate = true;
	String type = "UNK";
	private static final String tag = "My_Logs Knob";
	
	private Vibrator vib;
	
	private ImageView kImg; // Dark Knob
	private ImageView sImg; // Shadows and back.
	private ImageView rImg; // Ring.
	private ImageView cImg; // Course.
	private ImageView touch_ring;
	
	/**
	 * Steps per full turn in the two-finger gesture.
	 */
	private int Sensibility = 120;
	/**
	 * Integer division before widening, so 360/120 gives 3 and 360/100 also gives 3 degrees per
	 * step.
	 */
	private float tickStep = 360/Sensibility;
	/**
	 * How many one-finger steps fit across the size passed to setActualParams.
	 */
	private int SensibilityX = 8;
	/**
	 * Pixels of vertical drag per step, set in setActualParams and 0 until then.
	 */
	private int stepXY = 0;
	
	/**
	 * Dark knob diameter in pixels; the push zone is a circle of radius kSize/4 around the centre,
	 * so while it is 0 no touch can start a hold.
	 */
	private int kSize = 0;
	/**
	 * True while a pending hold may still fire; every cancel path clears it before interrupting
	 * the thread.
	 */
	private boolean pushActive = false;
	private boolean turnActive = false;
	
	private Thread pushThread;
	
	/**
	 * Outgoing signals: Push for a completed hold, Turn for each step with a direction and this
	 * view as the source.
	 */
	public Pigeon_holder Pigeon = new Pigeon_holder();
	public class Pigeon_holder {		
		public I_PigeonToggle Push = new PigeonToggle();
		public I_PigeonMove Turn = new PigeonMove();		
	}
	
	 // TOUCH : affected variables
	
	private int ptr1_id,ptr2_id;
	
	/**
	 * Last seen angle of each pointer in degrees, in the range atan2 returns, -180 to 180.
	 */
	private double touchAngle1 = 0;
	private double touchAngle2 = 0;
	
	/**
	 * Rotation accumulated per pointer but not yet emitted as whole steps.
	 */
	private double taDelta1 = 0;
	private double taDelta2 = 0;
	
	private double mDelta = 0;
	
	/**
	 * Pointer indices captured at down events; moves read coordinates through these indices rather
	 * than the stored ids.
	 */
	private int pointerIndex1 = 0;
	private int pointerIndex2 = 0;
	
	/**
	 * lastY is the previous y of the first pointer; deltaXY accumulates drag not yet emitted.
	 */
	private float lastX,lastY,moveXY = 0;
	private float deltaXY = 0;
	
	/**
	 * Cleared when a second finger lands and restored only on up, cancel or an edge event, so the
	 * finger left after a two-finger turn produces no drag steps.
	 */
	private boolean onePointTurn = true;
	

	public GapKnob(Context context) {
		super(context);
		mContext = context;
		// With this constructor mAttr stays null, so the attribute reads in myInit throw, are
		// caught, and the defaults remain.
		myInit();
	}

	public GapKnob(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	public GapKnob(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		mAttr = attrs;
		myInit();
	}	
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GapKnob(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		mAttr = attrs;
		myInit();
	}

	/*********************************************************************
	 *                                                                   *
	 *                          PUBLIC METHODS                           *
	 *                                                                   *
	 *********************************************************************/
	
	// -------------------------------------------------------------------
	
	public void setSensibility(int s) {
		// Capping at 360 keeps tickStep at least 1 degree, so 720 becomes 360 and gives 1 degree
		// per step.
		Sensibility = (s > 360) ? 360 : s; 					
		tickStep = 360/Sensibility;
	}
	
	public int getSensibility() {
	   return Sensibility;	   
   }
   
   public void setSensibilityX(int s) {	   
	   SensibilityX = s;
   }
   
   public int getSensibilityX() {
	   return SensibilityX;
   }
	
   /**
    * Only CRS and HDG change images; other values just store the type and leave the layers and
    * hasIcon as they were. Icon sizing happens in setActualParams, so a type switched on
    * afterwards needs that call to run again.
    */
   public void setType(String t) {
	   
	   this.type = t;
	   
	   if (type.equals("CRS") || type.equals("HDG")) {
		   this.hasIcon = true;
		   cImg.setImageResource(type.equals("CRS") ? R.drawable.frap_gap_knob_course :
			   R.drawable.frap_gap_knob_heading);		   
		   rImg.setImageResource(type.equals("CRS") ? R.drawable.frap_gap_knob_ring_orange :
			   R.drawable.frap_gap_knob_ring_green);
	   }
	   
   }
   
    
	/*********************************************************************
	 *                                                                   *
	 *                         PRIVATE METHODS                           *
	 *                                                                   *
	 *********************************************************************/
			
	// Called from constructors
	private void myInit() {

		String t = null;

		try {
			// Missing attributes, or a null mAttr, end in the catch block, leaving type at "UNK".
			t = mAttr.getAttributeValue(
					"frapCustomAttributes", "knob_type");
		} catch (Exception e) {
		}

		if (t != null) {
			this.type = t;
		}
		
		try {
		this.hasPush = mAttr.getAttributeBooleanValue(
				"frapCustomAttributes", "knob_push", false);
		} catch (Exception e) {}
		
		
		// Layers are added back to front below: shadow, dark knob, ring, icon, then the touch ring
		// on top.
		kImg = new ImageView(mContext);
		sImg = new ImageView(mContext);
		rImg = new ImageView(mContext);
		cImg = new ImageView(mContext);
		touch_ring = new ImageView(mContext);
		
		kImg.setImageResource(R.drawable.frap_gap_knob_dark);
		sImg.setImageResource(R.drawable.frap_gap_knob_shadow);
		touch_ring.setImageResource(R.drawable.frap_knob_touch_ring);
		
		cImg.setAdjustViewBounds(true);
		kImg.setAdjustViewBounds(true);
		sImg.setAdjustViewBounds(true);
		rImg.setAdjustViewBounds(true);
		touch_ring.setAdjustViewBounds(true);
		// Shown only while a two-finger turn is active.
		touch_ring.setVisibility(View.INVISIBLE);
		
		// type is never null here because it starts as "UNK" and is replaced only by a non-null
		// value.
		switch (type) { 
		case "HDG" : rImg.setImageResource(R.drawable.frap_gap_knob_ring_green);
		break;
		case "CRS" : rImg.setImageResource(R.drawable.frap_gap_knob_ring_orange);
		break;
		default: rImg.setImageResource(R.drawable.frap_gap_knob_ring_white);
		break;
		}		
				
		if (type.equals("CRS") || type.equals("HDG")) 
		{
		  this.hasIcon = true;
		  cImg.setImageResource(type.equals("CRS") ? R.drawable.frap_gap_knob_course :
			   R.drawable.frap_gap_knob_heading);
		}
		
		this.addView(sImg);
		this.addView(kImg);
		this.addView(rImg);
		this.addView(cImg);
		this.addView(touch_ring);
		// Outside edit mode only, so in a layout preview vib stays null.
		if (!isInEditMode()) {
		  vib = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		}
	}
	
	/**
	 * Sizes layers from s, for example 200: dark knob 120, shadow round(152.4)=152, ring
	 * round(96.12)=96, icon width 60, and stepXY 200/8=25 pixels per drag step.
	 */
	void setActualParams(int s) {
		// s = suggested size in pixel
		
		touch_ring.getLayoutParams().height = s;
		
		FrameLayout.LayoutParams lPar = null;
		int bSize = (int) Math.round((s * 0.600d));
		lPar = new FrameLayout.LayoutParams(bSize, bSize);
		lPar.gravity = Gravity.CENTER;
		kImg.setLayoutParams(lPar);
		
		kSize = bSize; // dark knob size !!!
		
		// XY-turn settings
		SensibilityX = s > 0 ? Math.min(SensibilityX, s) : SensibilityX; 
		stepXY = s/SensibilityX;
		
		int sSize = (int) Math.round((bSize * 1.27d));
		lPar = new FrameLayout.LayoutParams(sSize, sSize);
		lPar.gravity = Gravity.CENTER;
		sImg.setLayoutParams(lPar);
		
		int rSize = (int) Math.round((bSize * 0.801d));
		lPar = new FrameLayout.LayoutParams(rSize, rSize);
		lPar.gravity = Gravity.CENTER;
		rImg.setLayoutParams(lPar);
		
		if (hasIcon) {
			int cWidth = (int) Math.round((bSize * 0.5d));
			lPar = new FrameLayout.LayoutParams(cWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
			lPar.gravity = Gravity.CENTER;
			cImg.setLayoutParams(lPar);
			
			cImg.setRotation(rotation);
		}
		
		
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	}
	
	// TOUCH CALCULATIONS
	private double getTouchAngle(float x, float y) {
		float cX,cY;
		
		cX = this.getWidth()/2f;
		cY = this.getHeight()/2f;
		
		return Math.toDegrees(Math.atan2(cY-y,x-cX));
		
	}
	
	/**
	 * Distance in pixels from the view centre.
	 */
	private float touchRadius(float x, float y) {
		float cX,cY;
		cX = this.getWidth()/2f;
		cY = this.getHeight()/2f;
		
		return FloatMath.sqrt(((x-cX)*(x-cX))+((y-cY)*(y-cY)));
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		// Uses the first pointer's coordinates, so the push-zone checks below look only at that
		// finger.
		float radius = touchRadius(e.getX(),e.getY());  
				
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) 
		{
			// Stops parent views from intercepting the gesture until ACTION_UP releases it.
			getParent().requestDisallowInterceptTouchEvent(true);
			
			pointerIndex1 = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			ptr1_id = e.getPointerId(pointerIndex1);
			
			touchAngle1 = getTouchAngle(e.getX(pointerIndex1),e.getY(pointerIndex1));
			
			lastX = e.getX(pointerIndex1);
			lastY = e.getY(pointerIndex1);
			deltaXY = 0;
			
			// With kSize 120 the hold starts only within 30 pixels of the centre.
			if ((radius < (kSize/4)) && (this.hasPush))
		      { pushActive = true;
		        pushThread = new Thread(Push);
		        pushThread.setDaemon(true);
		        pushThread.start();		        
		      }			
		}
		
		// A second finger cancels any pending hold, disables the one-finger drag, and sets fresh
		// baseline angles so rotation starts from zero.
		if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) 
		{
			pointerIndex2 = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			ptr2_id = e.getPointerId(pointerIndex2); 
			pushActive = false;
			onePointTurn = false;
			if (pushThread != null && (pushThread.isAlive()))
				{ pushThread.interrupt(); }
			
			turnActive = true;			
			touch_ring.setVisibility(View.VISIBLE);
			
			deltaXY = 0;	
			touchAngle1 = getTouchAngle(e.getX(pointerIndex1),e.getY(pointerIndex1));
			touchAngle2 = getTouchAngle(e.getX(pointerIndex2),e.getY(pointerIndex2));
		}
		
		if ((e.getActionMasked() == MotionEvent.ACTION_MOVE)) 
		{			
			// Leaving the central zone cancels a pending hold.
			if ((radius > (kSize/4)) && (pushActive))
			{  pushActive = false;
			   if (pushThread.isAlive())
			   { pushThread.interrupt(); 			    
			   }
			}
			
			if (turnActive)
			{ double tAng1_new,tAng2_new;
			  
			  tAng1_new = getTouchAngle(e.getX(pointerIndex1),e.getY(pointerIndex1));
			  tAng2_new = getTouchAngle(e.getX(pointerIndex2),e.getY(pointerIndex2));
			  
			  // Crossing the left horizontal axis makes atan2 jump between +180 and -180;
			  // resetting the baseline there makes that move count as zero instead of about 358
			  // degrees, as in 179 to -179.
			  if ((Math.signum(tAng1_new) != Math.signum(touchAngle1)) && ((touchAngle1 > 120) || (touchAngle1 < -120)))
			  {	touchAngle1 = tAng1_new; }
			  if ((Math.signum(tAng2_new) != Math.signum(touchAngle2)) && ((touchAngle2 > 120) || (touchAngle2 < -120)))
			  {	touchAngle2 = tAng2_new; }
		      
			  // Old minus new, then the new angle is stored, so clockwise motion (falling angle)
			  // gives a positive delta and INC steps.
			  taDelta1 += (touchAngle1-(touchAngle1 = tAng1_new));
			  taDelta2 += (touchAngle2-(touchAngle2 = tAng2_new));
			  
			  // The mean of both fingers decides the steps.
			  mDelta = (taDelta1 + taDelta2)/2;
			  
			  // Emits one step per whole tickStep and keeps the remainder; mDelta 7.5 with
			  // tickStep 3 sends two INC and leaves 1.5, with both per-pointer deltas reduced
			  // alike.
			  while (Math.abs(mDelta) > tickStep)
			  { 
				  Pigeon.Turn.Call(mDelta < 0 ? E_Direction.DEC : E_Direction.INC, this);
				  if (vibrate)				  		  
				  { vib.vibrate(50); } 
				  rotation += mDelta < 0 ? -tickStep : tickStep;
				  // Keeps the icon angle within 0 to 360.
				  if (rotation > 360) {rotation -= 360;}
				  if (rotation < 0) {rotation += 360;}
				  cImg.setRotation(rotation);				 
				  taDelta1 += mDelta < 0 ? tickStep : -tickStep;
				  taDelta2 += mDelta < 0 ? tickStep : -tickStep;
				  mDelta += mDelta < 0 ? tickStep : -tickStep;
			  }			
				
			}			
			
			else

			if (onePointTurn)			
              {
				// Moving up gives a positive value and INC steps; with stepXY 25, a 60 pixel drag
				// up sends two INC and keeps 10.
				moveXY = lastY - e.getY(pointerIndex1);
				lastY = e.getY(pointerIndex1);
				deltaXY += moveXY;
                
				while (Math.abs(deltaXY) > stepXY)
				{
				   Pigeon.Turn.Call(deltaXY < 0 ? E_Direction.DEC : E_Direction.INC, this);
				
				   if (vibrate)
				  	 { vib.vibrate(50); }
				   rotation += deltaXY < 0 ? -tickStep : tickStep;
				   cImg.setRotation(rotation);
				   // Moves the remainder toward zero by one step.
				   deltaXY += deltaXY > 0 ? -stepXY : stepXY;
				}
			   }
			   
		}
		
		// Ends rotation and clears the accumulators; onePointTurn stays false until the last
		// finger lifts.
		if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			
			turnActive = false;
			
			taDelta1 = 0;
			taDelta2 = 0;
			
			touchAngle1 = 0;
			touchAngle2 = 0;
			
			mDelta = 0;	
			
			touch_ring.setVisibility(View.INVISIBLE);
			
		}
		
		// Cancels a pending hold, re-enables the drag gesture and lets parents intercept again.
		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			 
			 pushActive = false; 
			 if (pushThread != null && pushThread.isAlive())
				{ pushThread.interrupt(); }
			 onePointTurn = true;			 
			 getParent().requestDisallowInterceptTouchEvent(false);
		}
		
	    // Resets all gesture state like an edge event, except that the parent keeps its
	    // interception block.
	    if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {			
			
			turnActive = false;
			taDelta1 = 0;
			taDelta2 = 0;
			
			touchAngle1 = 0;
			touchAngle2 = 0;
			
			mDelta = 0;
			
			pushActive = false;
			onePointTurn = true;			
			
			touch_ring.setVisibility(View.INVISIBLE);
					
					
		}
	    
	    // Top, bottom and left fall through into right, so any single edge logs and resets all touch
	    // state. Combined flags match no case.
	    switch (e.getEdgeFlags()) {
	    case 0 :
	    { break; }	    
	    case MotionEvent.EDGE_TOP :
	    { Log.i(tag, "Edge top"); }
	    case MotionEvent.EDGE_BOTTOM : 
	    { Log.i(tag, "Edge bottom"); }
	    case MotionEvent.EDGE_LEFT :
	    { Log.i(tag, "Edge left"); }
	    case MotionEvent.EDGE_RIGHT :
	    { Log.i(tag, "Edge right");
	    turnActive = false;
		pushActive = false;
		onePointTurn = true;
		taDelta1 = 0;
		taDelta2 = 0;
		touchAngle1 = 0;
		touchAngle2 = 0;
	    mDelta = 0;
		touch_ring.setVisibility(View.INVISIBLE);
		break;
	    }
	    }	
		
		
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	// Runnables
	
	private Runnable updateUiOnPush = new Runnable() {
		
		public void run() {
			Pigeon.Push.Call(null);
			if (vibrate) vib.vibrate(250);
		}
	};
		
	/**
	 * An interrupt only ends the sleep early; whether Push fires depends solely on pushActive
	 * still being true after it. The cast requires the view to be built with an Activity context.
	 */
	private Runnable Push = new Runnable() {		
		
		public void run() {
			try {
			Thread.sleep(1000);
			} catch (InterruptedException e) {}
				if (pushActive)
					{
					Activity act = (Activity) mContext;				    
					act.runOnUiThread(updateUiOnPush);  
					}
			
			}
	};	
	
}
