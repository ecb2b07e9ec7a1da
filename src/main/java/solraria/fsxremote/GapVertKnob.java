/*
 * A vertical drag knob that turns finger travel into discrete INC/DEC steps. ACTION_DOWN records
 * the start y, each ACTION_MOVE adds the travelled pixels to moveY, and every full sensHeight of
 * travel sends one step through Pigeon, with a short vibration if vibrate is set. ACTION_UP clears
 * the state. onLayout derives the touch height from the view width and splits it into Sensibility
 * steps, so the step size depends on both layout and setSensibility.
 */
package solraria.fsxremote;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bazz.signaling.E_Direction;
import bazz.signaling.I_PigeonMove;
import bazz.signaling.PigeonMove;

class GapVertKnob extends FrameLayout {
    private String tag="GapVertKnob class";
    /**
     * Last y sample, or -1 while no finger is down; each move's delta is measured from it.
     */
    private int touchY=-1;
    /**
     * Travel not yet turned into steps; its sign gives the direction and the remainder carries
     * over between moves.
     */
    private int moveY = 0;
    private int vHeight = 0;
    public boolean vibrate=true;
    private int Sensibility=10;
    /**
     * Receives every step, with this knob as the sender.
     */
    public I_PigeonMove Pigeon=new PigeonMove();
    private ImageView bgImg;
    private int sensHeight;
    private Vibrator vib;
    private AttributeSet mAttr;
    private Context mContext;
    private FrameLayout.LayoutParams par;

    public GapVertKnob(Context context) {
        super(context);
        mContext=context;
        myInit();
    }

    public GapVertKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        mAttr=attrs;
        myInit();
    }

    public GapVertKnob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;
        mAttr=attrs;
        myInit();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GapVertKnob(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle,defStyleRes);
        mContext=context;
        mAttr=attrs;
        myInit();
    }
    public void setSensibility(int s){
        // Before the first layout vHeight is 0, so this gives 1. onLayout later recomputes
        // sensHeight from the stored Sensibility. A step is at least one pixel.
        sensHeight= Math.max(Math.round(vHeight/Math.max(s,1)), 1);
        Sensibility=s;
    }
    public int getSensibility(){
        return Sensibility;
    }

    private void myInit() {
        setBackgroundResource(R.drawable.frap_gap_vknob);

        if (!isInEditMode()) {//skips runtime only editor parts
            // Fetched only outside edit mode, so in the layout editor vib stays null.
            vib = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
    void setActParams(int act_width){
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eType=event.getAction();
        if(eType==MotionEvent.ACTION_DOWN ) {
            // Keeps a scrolling parent from taking over the vertical drag; released again on
            // ACTION_UP.
            this.getParent().requestDisallowInterceptTouchEvent(true);
            touchY = (int) event.getY ( 0 );
            moveY=0;
        }
        if(eType==MotionEvent.ACTION_MOVE) {
            int yy = (int) event.getY ( 0 );
            //the events come beyond bounds, so,...
            if(yy<0 || yy>vHeight) return true;

            int mov=yy-touchY;
            if(mov==0) return true;
            moveY+=mov;
            // one step per sensHeight pixels travelled
            while(Math.abs(moveY)>=sensHeight){
                // Screen y grows downward, so a downward drag (positive moveY) gives DEC and an
                // upward one gives INC.
                Pigeon.Call(moveY>0 ? E_Direction.DEC : E_Direction.INC, this);
                if(vibrate){
                    vib.vibrate(50);
                }
                // Moves one step toward zero. With sensHeight 34 and a 80 px downward move: 80
                // gives DEC, 46 gives DEC, 12 is kept for the next move.
                moveY+=(moveY>0?-sensHeight:sensHeight);
            }
            // The baseline follows the finger, so the next delta counts only new travel.
            touchY=(int) event.getY(0);
            return true;
        }
        if(eType==MotionEvent.ACTION_UP) {
            touchY=-1; //fingers cant go negative
            moveY=0;
            this.getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //touch area diferentiamtion from visual image
        vHeight = (int) Math.round(getMeasuredWidth() * 3.47);
        sensHeight = Math.max(Math.round(vHeight / Math.max(Sensibility, 1)), 1);
        super.onLayout(changed, left, top, right, bottom);
    }
}
