/*
 * Stacks five panel sections top to bottom in a vertical LinearLayout, each full width with
 * wrapped height, and spreads spare vertical space around them as margins. The constructors build
 * and add the sections with the pl1 to pl5 params; setInterspace later changes those same params
 * objects and reapplies them, so it only makes sense after construction.
 */
package solraria.fsxremote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class GAP_Sections_Holder extends LinearLayout {

    GAP_Section_Lnav_Top l1;
    GAP_Section_Lnav_Bottom l2;
    GAP_Section_Vnav l3;
    GAP_Section_Speed l4;
    GAP_Section_Master l5;

    /**
     * Each section keeps its own params object as a field so that setInterspace can edit its
     * margins after it has been added.
     */
    LinearLayout.LayoutParams pl1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams pl2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams pl3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams pl4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams pl5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    public GAP_Sections_Holder(Context context) {
        super(context);
        myInit( context);
    }

    public GAP_Sections_Holder(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit( context);
    }

    public GAP_Sections_Holder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        myInit( context);
    }

    private void myInit( Context context) {
        l1 = new GAP_Section_Lnav_Top( context);
        l2 = new GAP_Section_Lnav_Bottom( context);
        l3 = new GAP_Section_Vnav( context);
        l4 = new GAP_Section_Speed( context);
        l5 = new GAP_Section_Master( context);
        // The order of the addView calls sets the top-to-bottom order, l1 first.
        this.setOrientation(VERTICAL);
        this.addView( l1, pl1);
        this.addView( l2, pl2);
        this.addView( l3, pl3);
        this.addView( l4, pl4);
        this.addView( l5, pl5);
    }

    /**
     * Splits free_space into twelve equal units di, plus the remainder r: two units above l1, two
     * between each pair of neighbours and two below l5. The remainder goes under l5, so the
     * margins add up to exactly free_space. For example, 100 gives di 8 and r 4, so l1's top
     * margin is 16 and l5's bottom margin is 20.
     */
    void setInterspace( int free_space) {
        int di = (int) Math.floor(free_space / 6f / 2f);
        int r = free_space - (di * 12);
        pl1.topMargin = di * 2;
        pl1.bottomMargin = di;
        l1.setLayoutParams( pl1);
        pl2.bottomMargin = di;
        pl2.topMargin = di;
        l2.setLayoutParams( pl2);
        pl3.bottomMargin = di;
        pl3.topMargin = di;
        l3.setLayoutParams( pl3);
        pl4.bottomMargin = di;
        pl4.topMargin = di;
        l4.setLayoutParams( pl4);
        pl5.topMargin = di;
        pl5.bottomMargin = (di * 2 ) + r;
        l5.setLayoutParams( pl5);
    }
}
