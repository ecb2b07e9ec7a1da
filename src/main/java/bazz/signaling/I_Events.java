package bazz.signaling;

import android.support.annotation.Nullable;

// This is the interface of a listener
// in the pigeon
// when the event comes in, this is the thing that needs to be invoked
public interface I_Events<OBJ> {
    // a pigeon passing off a message
    // looks at the listeners and calls this method
    void OnEvent(OBJ arg, @Nullable Object sender);
}
