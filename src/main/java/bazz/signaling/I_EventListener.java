package bazz.signaling;

import android.os.Handler;

// An event generator who uses the pigeon
// will implement this
public interface I_EventListener<OBJ> {

    void AddListener(I_Events<OBJ> listener);
    /**
     * In Pigeon, events for this listener are posted to the given handler and run on its thread.
     */
    void AddListener(I_Events<OBJ> listener, Handler listener_handler);
    void RemoveListener(I_Events listener);



}
