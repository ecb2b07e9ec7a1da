/*
 * Shows long or short toasts through the application context from MyApp, so callers need no
 * Activity.
 */
package bazz.util;

import android.widget.Toast;

public class Msg {
    
    public static void LongToast(String string) {
        
        Toast.makeText(MyApp.getAppContext(), string, Toast.LENGTH_LONG).show();
    }
    
    public static void ShortToast(String string) {
        
        Toast.makeText(MyApp.getAppContext(), string, Toast.LENGTH_SHORT).show();
    }
}
