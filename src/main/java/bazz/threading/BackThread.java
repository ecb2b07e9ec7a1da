/*
 * Runs one Runnable on a daemon thread, so it won't keep the process alive; Start stores the task
 * before calling start(), and run wraps it between start and end log lines.
 */
package bazz.threading;

import bazz.util.InfoLog;

public class BackThread extends Thread {
    
    Runnable mRunnable;
    InfoLog mLog = new InfoLog(this).SetInstLogging(false);
    
    public BackThread() { 
        
        super(); 
        setDaemon(true); 
    }

    public BackThread(String name) { 
        
        super(); setName(name); 
        setDaemon(true); 
    }

    public BackThread Start(Runnable runnable) {
        
        mRunnable = runnable;
        start();
        return this;
    }
    
    @Override
    public void run() {
        
        mLog.thrart();
        mRunnable.run();
        mLog.thrend();
    }
}
