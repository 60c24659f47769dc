/*
 * Stand-in for the packet listener of the Zephyr HxM sensor's SDK (see BTClient).
 */
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {
    void ReceivedPacket(ZephyrPacketEvent eventArgs);

    /**
     * The link was lost; not called after BTClient.Close().
     */
    void OnDisconnected();
}
