package bazz.util;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have none of their own (Msg, FsxrLanComm).
 */
public class MyApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {

        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {

        return appContext;
    }
}
