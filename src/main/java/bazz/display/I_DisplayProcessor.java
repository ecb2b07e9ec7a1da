package bazz.display;

import bazz.exceptions.ArgumentException;

/**
 * Each overload returns a success flag; only the Object overloads may throw ArgumentException for
 * types they cannot handle.
 */
public interface I_DisplayProcessor {

    // do whatever is necessary to get the
    // data on the screen
    boolean Process(boolean[] flags) ;
    boolean Process(boolean f) ;

    boolean Process(int[] ints) ;
    boolean Process(int i) ;

    boolean Process(float[] floats) ;

    boolean Process(float flt) ;

    boolean Process(double[] doubles) ;
    boolean Process(double dbl) ;

    boolean Process(String[] strings) ;

    boolean Process(String str) ;

    // this isn't valid...but it's easy...
    // If broadcast typing is ever invoked the child must
    // throw an exception


    boolean Process(Object arg) throws ArgumentException ;

    boolean Process(Object[] objects) throws ArgumentException ;
}
