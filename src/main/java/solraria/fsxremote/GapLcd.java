/*
 * A numeric LCD view: a background image with, for each of five cells, one ImageView per glyph
 * (ten digits, minus, point), of which at most one per cell is visible. The type, 3 or 5 digits,
 * comes from a constructor or the "digits" attribute; setActParams lays the cells out from right
 * to left from a height, and setText right-aligns a string into them, touching only cells whose
 * character changed. The I_DisplayProcessor overloads turn values into strings and pass them to
 * setText when they fit, returning false otherwise, while object inputs throw ArgumentException.
 */
package solraria.fsxremote;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bazz.display.I_DisplayProcessor;
import bazz.exceptions.ArgumentException;

class GapLcd extends FrameLayout implements I_DisplayProcessor {
	
	enum Lcd_types {UNDEFINED,DIGITS_3,DIGITS_5}
	
	Lcd_types type = Lcd_types.UNDEFINED;
	/**
	 * Holds all five cell characters after setText, whatever the digit count.
	 */
	String text = "";
	private ImageView bgImg;
	private FrameLayout.LayoutParams bgPar;
	private int digits;
	/**
	 * Indexed [cell][glyph], cell 0 rightmost; glyphs 0-9 are digits, 10 minus, 11 point and 12 a
	 * blank that is never added to the layout.
	 */
	private ImageView[][] digit = new ImageView[5][13];
	
	private Context mContext;
	private AttributeSet mAttr;
	
	private int bgHeight = 0;
	private int bgWidth = 0;
	
	private static final String TAG = "my_Logs Gap_Lcd";
 
	/**
	 * Character per cell, cell 0 rightmost; starting as '\0', so the first setText treats every
	 * used cell as changed.
	 */
	private char[] dChars = new char[5];
	/**
	 * Glyph index currently shown in each cell, starting at 0, which is still hidden.
	 */
	private	int[] liveDigits	= new int[5];
			
	
	public GapLcd(Context context) {
		super(context);
		mContext = context;
		// No attributes here, so the attribute read in myInit fails and is ignored, and an
		// UNDEFINED type gets the 5-digit background and count.
		myInit();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GapLcd(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes, Lcd_types t) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		mAttr = attrs;
		type = t;
		myInit();
	}

	public GapLcd(Context context, AttributeSet attrs, int defStyleAttr, Lcd_types t) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		mAttr = attrs;
		type = t;
		myInit();
	}

	public GapLcd(Context context, AttributeSet attrs, Lcd_types t) {
		super(context, attrs);
		mContext = context;
		mAttr = attrs;
		type = t;
		myInit();
	}

	public GapLcd(Context context, Lcd_types t) {
		super(context);
		mContext = context;
		type = t;
		myInit();
	}
	
	/**************************************************************
	 *                                                            *
	 *                      PUBLIC METHODS                        *
	 *                                                            *
	 **************************************************************/
	
	public String getText() {
		
		String ret = "";
		
		// Reads cells from left to right; any type other than DIGITS_3, UNDEFINED included, reads
		// five.
		if (type == Lcd_types.DIGITS_3) {
		  ret = ret + String.valueOf(dChars[2]) + String.valueOf(dChars[1]) 
				+ String.valueOf(dChars[0]);
		}
		else {
			ret = ret + String.valueOf(dChars[4]) + String.valueOf(dChars[3])
				+ String.valueOf(dChars[2]) + String.valueOf(dChars[1]) 
				+ String.valueOf(dChars[0]);
		}
		
		return ret;		
	}

	public void setText(String txt) {
		
		char c;
		
		// Left padding, so "42" on five digits becomes "   42".
		while (txt.length() < digits)
		{ txt = " " + txt; } // Prefix with space till covers full length		
		    
		for (int i=0;i<digits;i++)
		{
			// Cell i takes the i-th character from the right of a padded string; a longer string
			// passed in directly shows only its first digits characters, so "123456" shows 12345.
			c = txt.charAt(digits-i-1);
					
			if (dChars[i] != c)
			{
				dChars[i] = c;				
				// Hides the old glyph before choosing the new one.
				digit[i][liveDigits[i]].setVisibility(View.INVISIBLE);
				
				switch (dChars[i]) {
				case '0' :
				case '1' :
				case '2' :
				case '3' :
				case '4' :
				case '5' :
				case '6' :
				case '7' :
				case '8' :
				case '9' :
					liveDigits[i]=Character.getNumericValue(dChars[i]);
					break;
				case '-': liveDigits[i]=10;
				break;
				case '.': liveDigits[i]=11;
				break;
				// Any other character, space included, selects the blank view and is stored as ' '
				// so getText reports a space.
				default: liveDigits[i]=12;
				dChars[i]=' ';
				break;
				} 
				
				digit[i][liveDigits[i]].setVisibility(View.VISIBLE);
			} // End of display char change
		} // End of For loop	
		
		text = String.valueOf(dChars);
	}
		
	public void setType(Lcd_types t) {
		
		// Anything but DIGITS_3, including UNDEFINED, becomes DIGITS_5. myInit makes glyph views
		// for all five cells.
		type = (t == Lcd_types.DIGITS_3) ? Lcd_types.DIGITS_3 : Lcd_types.DIGITS_5;
		// Only the count and background change; the cell layout from setActParams stays until it
		// runs again.
		digits = (type == Lcd_types.DIGITS_3) ? 3 : 5;
		bgImg.setImageResource(t == Lcd_types.DIGITS_3 ? 
				R.drawable.frap_gap_lcd_3_back : R.drawable.frap_gap_lcd_5_back);
	}
	
	/*****************************************************************
	 *                                                               *
	 *                      PRIVATE METHODS                          *
	 *                                                               *
	 *****************************************************************/
	
	private void myInit() {
		
		bgImg = new ImageView(mContext);
		
		float density = getResources().getDisplayMetrics().density;		
		
		String t = null;

		try {
			t = mAttr.getAttributeValue(
					"frapCustomAttributes", "digits");
		} catch (Exception e) {
		}

		{				
		  // Any value other than "Digits3" gives DIGITS_5.
		  if (t != null) type = (t.equals("Digits3")) ? 
				Lcd_types.DIGITS_3 : Lcd_types.DIGITS_5;
		}
		
		bgImg.setImageResource(type == Lcd_types.DIGITS_3 ? 
				R.drawable.frap_gap_lcd_3_back : R.drawable.frap_gap_lcd_5_back);
		
		this.addView(bgImg);
		
		digits = (type == Lcd_types.DIGITS_3) ? 3 : 5;
		
		// Glyph views are built for all five cells whatever the type, so setType can switch to
		// five digits.
		for (int i=0;i<digit.length;i++)
		{ 
		  for (int j=0;j<=12;j++)			
          { digit[i][j] = new ImageView(mContext);  }
		  digit[i][0].setImageResource(R.drawable.frap_gap_lcd_letter_0);
		  digit[i][1].setImageResource(R.drawable.frap_gap_lcd_letter_1);
		  digit[i][2].setImageResource(R.drawable.frap_gap_lcd_letter_2);
		  digit[i][3].setImageResource(R.drawable.frap_gap_lcd_letter_3);
		  digit[i][4].setImageResource(R.drawable.frap_gap_lcd_letter_4);
		  digit[i][5].setImageResource(R.drawable.frap_gap_lcd_letter_5);
		  digit[i][6].setImageResource(R.drawable.frap_gap_lcd_letter_6);
		  digit[i][7].setImageResource(R.drawable.frap_gap_lcd_letter_7);
		  digit[i][8].setImageResource(R.drawable.frap_gap_lcd_letter_8);
		  digit[i][9].setImageResource(R.drawable.frap_gap_lcd_letter_9);
		  digit[i][10].setImageResource(R.drawable.frap_gap_lcd_minus);
		  digit[i][11].setImageResource(R.drawable.frap_gap_lcd_point);
		  
		  // the blank view at index 12 is not added
		  for (int j=0;j<=11;j++)
		  { this.addView(digit[i][j]);
		    digit[i][j].setVisibility(View.INVISIBLE);
		  }		  
		}
	}	
	
	/**
	 * For height 100 on DIGITS_3: width round(100/0.507)=197, digit 70 by 51, the "1" 18 wide,
	 * point 15, minus 18 high, and the right margins of cells 0, 1 and 2 are 24, 73 and 122.
	 */
	void setActParams(int height) { 
		// Custom Parent !!
		bgHeight = height;
		int dHeight, dWidthStd, dWidth1, dWidthPt, dHeightMin, rMargin, interMargin,
		dotMargin, dotVertMargin;
		
		// Width follows a fixed aspect ratio for each background.
		bgWidth = (int) ((type == Lcd_types.DIGITS_3) ? 
				   Math.round(bgHeight/0.507) : Math.round(bgHeight/0.363));
		
		bgPar = new FrameLayout.LayoutParams(bgWidth,bgHeight);
		
		bgPar.gravity = Gravity.CENTER;
		bgImg.setLayoutParams(bgPar);
		
		// Raw scaling factor (compared to bgHeight): depends on type of LCD!
		dHeight     = (int) Math.round(0.700*bgHeight);		
		dWidthStd   = (int) Math.round(0.733*dHeight);
		dWidth1     = (int) Math.round(0.263*dHeight);
	    dWidthPt    = (int) Math.round(0.153*bgHeight);
	    dHeightMin  = (int) Math.round(0.362*dWidthStd);
		rMargin     = (int) Math.round(((digits == 5) ? 0.1481 : 0.243)*bgHeight);
		interMargin = (int) Math.round(0.486*bgHeight);
		dotMargin   = (int) Math.round(0.095*bgHeight);
		dotVertMargin = (int) Math.round(0.150*bgHeight);
		
		// Only the cells in use are positioned.
		for (int i=0;i<digits;i++) {
		  for (int j=0;j<=9;j++)  
          { bgPar = new FrameLayout.LayoutParams(dWidthStd,dHeight); 
          // The 1 glyph is narrower than the other digits.
          if (j==1) {bgPar = new FrameLayout.LayoutParams(dWidth1,dHeight);}          
          bgPar.gravity = Gravity.RIGHT | Gravity.CENTER;
          bgPar.rightMargin = i*interMargin + rMargin;
          digit[i][j].setLayoutParams(bgPar);
          }
		  // The minus is shorter and centred vertically in its cell.
		  bgPar = new FrameLayout.LayoutParams(dWidthStd,dHeightMin);
		  bgPar.gravity = Gravity.RIGHT | Gravity.CENTER;
		  bgPar.rightMargin = i*interMargin + rMargin;
		  digit[i][10].setLayoutParams(bgPar);
		  // The point sits at the bottom right, shifted left by dotMargin and up by dotVertMargin.
		  bgPar = new FrameLayout.LayoutParams(dWidthPt,dWidthPt);
		  bgPar.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		  bgPar.rightMargin = i*interMargin + rMargin + dotMargin;
		  bgPar.bottomMargin = dotVertMargin;
		  digit[i][11].setLayoutParams(bgPar);
			}

		}
		
	/*****************************************************************
	 *                                                               * 
	 *                  I_DisplayProcessor METHODS                   *
	 *                                                               *
	 *****************************************************************/
	
	@Override
	public boolean Process(Object object) throws ArgumentException {		
		// Object inputs are not supported and always throw.
		throw new ArgumentException();
	}

	@Override
	public boolean Process(Object[] object) throws ArgumentException {
		throw new ArgumentException();
	}

	@Override
	public boolean Process(String string) {
		boolean ret;
		// Strings that are too long are rejected without changing the display, so "1234" on three
		// digits returns false.
		if (string.length() > digits)
		{ ret = false; }
		else
		{ ret = true; 
		  setText(string);
		}
		return ret;
	}

	@Override
	public boolean Process(int i) {
		// A negative number counts its minus, so -42 becomes "-42", which fits three digits.
		String s = Integer.toString(i);
		return Process(s);
	} 

	@Override
	public boolean Process(double d) {
		// Double.toString keeps a fraction, so 90.0 becomes "90.0", which is four characters and
		// fails on three digits.
		String s = Double.toString(d);
		return Process(s);
	}
	
	@Override
	public boolean Process(float f) {
		String s = Float.toString(f);
		return Process(s);
	}
	
	@Override
	public boolean Process(String[] string) {
		boolean ret = false;
		// Empty arrays give false; otherwise only the first element is shown.
		if (string.length < 1)
		{ ret = false;}
		else
		{ if (string[0].length() > digits)
		  { ret = false; }
		  else
		  { ret = true;
		    setText(string[0]); } 
		}
		return ret;
	}

	@Override
	public boolean Process(int[] i) {
		boolean ret;
		
		// Only the first element is used; an empty array returns false.
		if (i.length < 1)
		{ ret = false; }
		else
		{ ret = Process(i[0]); }
		
		return ret;
	}

	@Override
	public boolean Process(double[] d) {
		boolean ret;
		
		if (d.length < 1)
		{ ret = false; }
		else
		{ ret = Process(d[0]); }
		
		return ret;
	}

	@Override
	public boolean Process(float[] f) {
		boolean ret;
		
		if (f.length < 1)
		{ ret = false; }
		else
		{ ret = Process(f[0]); }
		
		return ret;
	}

	@Override
	public boolean Process(boolean b) {
		int x;
		// Shown as "1" or "0".
		x = b ? 1 : 0;
		return Process(x);
	}

	@Override
	public boolean Process(boolean[] b) {
		int x;
		if (b.length == 0) {
			return false;
		}
		else {
			x = b[0] ? 1 : 0;
			return Process(x);
		}
	}
		
}
