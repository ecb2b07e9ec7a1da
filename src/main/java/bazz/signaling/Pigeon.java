/*
 * Generic event broadcaster: each listener registers with an Android Handler, and RaiseEvent posts
 * one Runner per listener to that Handler. OnEvent therefore runs later, on that Handler's looper
 * thread rather than on the caller's. The listener list and handler map are guarded by _LOCK and
 * copied before posting. The one-argument RaiseEvent delivers a null sender.
 */
package bazz.signaling;

import android.os.Handler;
import android.util.Log;

import bazz.util.InfoLog;

import java.util.ArrayList;
import java.util.HashMap;

public class Pigeon<MESSAGE_TYPE> implements I_EventRaiser<MESSAGE_TYPE>, I_EventListener<MESSAGE_TYPE> {

    /**
     * Static, so it switches logging for every Pigeon instance at once.
     */
    private static boolean flagLogging = false;

    public static void SetLogging(boolean f){
        flagLogging = f;
    }


    private ArrayList<I_Events<MESSAGE_TYPE>> _listeners = new ArrayList<>();
    private HashMap<I_Events,Handler> _handlers = new HashMap<>();
    private final Object _LOCK = new Object();

    @Override
    public void AddListener(I_Events<MESSAGE_TYPE> listener) {
        // new Handler() binds to the calling thread's Looper, so this overload throws on a thread
        // that has none.
        AddListener(listener, new Handler());
    }
    @Override
    public void AddListener(I_Events<MESSAGE_TYPE> listener, Handler listener_handler) {
        synchronized (_LOCK) {
            // Adding the same listener twice leaves two list entries but one map entry, so it gets
            // each event twice on the last handler given, until it is removed as often as added.
            _listeners.add(listener);
            _handlers.put(listener,listener_handler);
        }
    }

    @Override
    public void RemoveListener(I_Events listener) {
        synchronized (_LOCK) {
            // does nothing if not there
            _listeners.remove(listener);
            // List.remove drops only the first entry, so the handler stays mapped while duplicates
            // of the listener remain.
            if (!_listeners.contains(listener)) _handlers.remove(listener);
        }
    }

    // each listener gets the event posted to its own handler
    @Override
    public void RaiseEvent(MESSAGE_TYPE arg) {
        I_Events<MESSAGE_TYPE>[] tmp;
        HashMap<I_Events,Handler> hm;
        // With logging on, a null arg throws here at toString.
        if(flagLogging) Log.v("[Pigeon]"+ InfoLog.GetAppTag(),"Sending anonymous event <" + arg.toString() + "> to " + _listeners.size() + " listeners");
        synchronized (_LOCK) {
            // The listener list and handler map are copied under the lock so listeners can be added
            // or removed while events are posted.
            tmp = new I_Events[_listeners.size()];
            _listeners.toArray(tmp);
            hm = new HashMap<>(_handlers);
        }
        for (I_Events<MESSAGE_TYPE> listener : tmp) {
            Runner tm = new Runner(listener,arg);
            // post only queues the Runner, so RaiseEvent returns before any listener has run.
            hm.get(listener).post(tm);
            // This per-listener log is written whether or not flagLogging is set.
            Log.v("[Pigeon]"+InfoLog.GetAppTag(),"...in thread: ["+hm.get(listener).getLooper().getThread().getName()+"]-->("+listener.getClass().getSimpleName()+")");
        }

    }

    @Override
    public void RaiseEvent(MESSAGE_TYPE arg, Object sender) {

        I_Events<MESSAGE_TYPE>[] tmp;
        HashMap<I_Events,Handler> hm;
        // With logging on, a null sender throws here at getClass.
        if(flagLogging) Log.v("[Pigeon]"+InfoLog.GetAppTag(),"Sending event <" + arg.toString() + "> from (" + sender.getClass().getSimpleName() + ") to " + _listeners.size() + " listeners");
        synchronized (_LOCK) {
            tmp = new I_Events[_listeners.size()];
            _listeners.toArray(tmp);
            hm = new HashMap<>(_handlers);
        }
        for (I_Events<MESSAGE_TYPE> listener : tmp) {
            Runner tm = new Runner(listener,arg,sender);
            hm.get(listener).post(tm);
            Log.v("[Pigeon]"+InfoLog.GetAppTag(),"...in thread: ["+hm.get(listener).getLooper().getThread().getName()+"]-->("+listener.getClass().getSimpleName()+")");
        }


    }

    /**
     * Captures the listener, message and sender so the Handler can call OnEvent later; the
     * two-argument constructor leaves the sender null.
     */
    class Runner implements Runnable {
        I_Events<MESSAGE_TYPE> _listener;
        MESSAGE_TYPE _message;
        Object _sender;

        Runner(I_Events<MESSAGE_TYPE> listener, MESSAGE_TYPE message) {
            _listener=listener;
            _message=message;
            _sender = null;
        }

        Runner(I_Events<MESSAGE_TYPE> listener, MESSAGE_TYPE message, Object sender) {
            _listener=listener;
            _message=message;
            _sender=sender;
        }

        @Override
        public void run() {
            _listener.OnEvent(_message,_sender);
        }
    }

}
