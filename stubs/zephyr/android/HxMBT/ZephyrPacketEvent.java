/*
 * Stand-in for the packet event of the Zephyr HxM sensor's SDK (see BTClient).
 */
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {
    private final ZephyrPacketArgs mPacket;

    ZephyrPacketEvent(ZephyrPacketArgs packet) {
        mPacket = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return mPacket;
    }
}
