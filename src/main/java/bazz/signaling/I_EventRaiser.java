package bazz.signaling;

// an object that has events to listen do will
// implement this
public interface I_EventRaiser<OBJ> {


    // RaiseEvent is the method that happens if
    // in context, you could fire an event
    //
    // You would want the second method if you wanted
    // to identify your self to the listener

    void RaiseEvent(OBJ arg);
    /**
     * In Pigeon, sender reaches OnEvent as its second argument; the one-argument form passes null
     * there.
     */
    void RaiseEvent(OBJ arg, Object sender);


}
