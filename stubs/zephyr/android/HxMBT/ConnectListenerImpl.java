/*
 * Stand-in for the connected-event listener base of the Zephyr HxM sensor's SDK (see BTClient).
 */
package zephyr.android.HxMBT;

import android.os.Handler;

public abstract class ConnectListenerImpl {
    /**
     * The stand-in needs neither argument: subclasses keep their own handler.
     */
    public ConnectListenerImpl(Handler handler, Object extra) {
    }

    /**
     * Called by BTClient.start() once the link is up.
     */
    public abstract void Connected(ConnectedEvent<BTClient> eventArgs);
}
