/*
 * Broadcasts a direction and sender to each registered Event, synchronously on the caller's thread
 * and in order of registration. LISTENERS_LOCK is static, so every PigeonMove instance shares it.
 * Call copies the list under the locks and invokes listeners outside them, so a listener may add
 * or remove itself during a call.
 */
package bazz.signaling;

import java.util.ArrayList;

public class PigeonMove implements I_PigeonMove{

    protected ArrayList<Event> _listeners = new ArrayList<Event>();
    protected static final Object LISTENERS_LOCK = new Object();

    @Override
    public void AddListener(Event listener) {
        synchronized (LISTENERS_LOCK) {
            synchronized (_listeners) {
                _listeners.add(listener);
            }
        }
    }
    @Override
    public void RemoveListener(Event listener) {
        synchronized (LISTENERS_LOCK) {
            synchronized (_listeners) {
                _listeners.remove(listener);
            }
        }
    }
    @Override
    public void Call(E_Direction dir, Object sender) {
        Event[] tmp;
        synchronized (LISTENERS_LOCK) {
            synchronized (_listeners) {
                tmp = new Event[_listeners.size()];
                _listeners.toArray(tmp);
            }
        }
        for(Event listener : tmp) {
            listener.Call(dir,sender);
        }
    }
}
