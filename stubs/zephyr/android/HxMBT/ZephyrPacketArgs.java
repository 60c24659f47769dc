/*
 * Stand-in for one received packet of the Zephyr HxM sensor's SDK (see BTClient and
 * ZephyrProtocol).
 */
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {
    private final int mMsgId;
    private final byte[] mBytes;
    private final byte mCrcStatus;
    private final int mNumReceivedBytes;

    ZephyrPacketArgs(int msgId, byte[] bytes, byte crcStatus, int numReceivedBytes) {
        mMsgId = msgId;
        mBytes = bytes;
        mCrcStatus = crcStatus;
        mNumReceivedBytes = numReceivedBytes;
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

    /**
     * 0 when the CRC matched the data, 1 when it did not.
     */
    public byte getCRCStatus() {
        return mCrcStatus;
    }

    /**
     * The whole frame's length, framing included.
     */
    public int getNumRvcdBytes() {
        return mNumReceivedBytes;
    }
}
