/*
 * Wraps android.util.Log with two switches, a static app-wide flag and a per-instance flag, and a
 * message is written only when both are on and it is non-null. The tag is the app tag followed by
 * the simple class name of the object given to the constructor, and SetInstLogging returns the
 * instance for chaining.
 */
package bazz.util;

import android.util.Log;

public class InfoLog {

	private static boolean gen_logging = true;					// to ignore or accept logging
	private static String app_tag = "no_app_tag_set";			// app level logging tag
	
	/**
	 * Off by default, so a new instance stays silent until SetInstLogging(true) is called.
	 */
	private boolean inst_logging = false;
	private String objName;


	public InfoLog(Object obj) {

		objName = obj.getClass().getSimpleName();
	}

	public InfoLog SetInstLogging(boolean b) {

		inst_logging = b;
		Log.i("InfoLog", objName + " logging set to: " + b);
		return this;
	}

	public static void SetGenLogging(boolean b) {

		gen_logging = b;
		Log.i("InfoLog", "App level logging set to:" + b);
	}

	public static void SetAppTag(String s) {

		// Adds brackets and a trailing space, so SetAppTag("Fsx") gives tags like "[Fsx] Donate";
		// the default tag has neither.
		app_tag = "[" + s + "] ";
		Log.i("InfoLog", "App Logging Tag: " + app_tag);
	}

	public static String GetAppTag() {
		
		return app_tag;
	}
	
	public void i(String info) {
		
		if (gen_logging && inst_logging && info != null) 			Log.i(app_tag + objName, info);
	}

	public void d(String info) {
		
		if (gen_logging && inst_logging && info != null) 			Log.d(app_tag + objName, info);
	}

	public void e(String info) {
		
		if (gen_logging && inst_logging && info != null) 			Log.e(app_tag + objName, info);
	}

	public void v(String info) {
		
		if (gen_logging && inst_logging && info != null) 			Log.v(app_tag + objName, info);
	}

	public void w(String info) {
		
		if (gen_logging && inst_logging && info != null) 			Log.w(app_tag + objName, info);
	}

	public void wtf(String info) {

		if (gen_logging && inst_logging && info != null) 			Log.wtf(app_tag + objName, info);
	}
	
	public void thrend() {
	    
	    i("[" + Thread.currentThread().getName() + "] thread gracefully exits. Bye & thanks!");
	}
	
	public void thrart() {
        
	    i("[" + Thread.currentThread().getName() + "] thread starts. Hello.");
    }
    
    /**
     * A null message is dropped by the null check in e, but each stack frame is still logged.
     */
    public void stack(Throwable t) {
        
        e(t.getMessage());
        for (StackTraceElement element : t.getStackTrace())
            e(element.toString());
    }
}
