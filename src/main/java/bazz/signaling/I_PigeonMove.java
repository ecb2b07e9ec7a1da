/*
 * Contract for a broadcaster that forwards a direction and sender to each registered Event,
 * implemented by PigeonMove.
 */
package bazz.signaling;

public interface I_PigeonMove {
    void AddListener(Event listener);
    void RemoveListener(Event listener);
    void Call(E_Direction dir, Object sender);

    interface Event {
        void Call(E_Direction dir, Object sender);

    }
}
