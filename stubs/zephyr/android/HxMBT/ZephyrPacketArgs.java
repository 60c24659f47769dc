/*
 * Stand-in for one received packet of the Zephyr HxM sensor's SDK (see BTClient and
 * ZephyrProtocol).
 */
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {
    private final int mMsgId;
    private final byte[] mBytes;

    ZephyrPacketArgs(int msgId, byte[] bytes) {
        mMsgId = msgId;
        mBytes = bytes;
    }

    public int getMsgID() {
        return mMsgId;
    }

    /**
     * The packet's data bytes, without the framing.
     */
    public byte[] getBytes() {
        return mBytes;
    }
}
