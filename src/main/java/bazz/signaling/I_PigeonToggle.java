/*
 * Same shape as I_PigeonMove without a direction: Call passes only the sender on.
 */
package bazz.signaling;

public interface I_PigeonToggle {

    void AddListener(Event listener);
    void RemoveListener(Event listener);
    void Call(Object sender);

    interface Event {
        void Call(Object sender);

    }
}
