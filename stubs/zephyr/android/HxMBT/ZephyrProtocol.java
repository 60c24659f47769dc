/*
 * Stand-in for the packet protocol of the Zephyr HxM sensor's SDK (see BTClient). It frames the
 * received bytes into packets: STX 0x02, message id, data length, the data, a CRC-8 of the data
 * (not checked, as the app does not read it) and ETX 0x03, and passes each packet and the loss of
 * the link to its listeners.
 */
package zephyr.android.HxMBT;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZephyrProtocol {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    /**
     * STX, message id and length come before the data; CRC and ETX after it.
     */
    private static final int HEADER_LENGTH = 3;
    private static final int FRAME_OVERHEAD = 5;

    private final List<ZephyrPacketListener> mListeners = new CopyOnWriteArrayList<>();
    private final byte[] mFrame = new byte[255 + FRAME_OVERHEAD];
    private int mFrameLength;

    /**
     * The client is not needed: the packets come from comms.
     */
    public ZephyrProtocol(BTComms comms, BTClient client) {
        comms.addProtocol(this);
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        mListeners.add(listener);
    }

    void received(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            receivedByte(buffer[i]);
        }
    }

    void linkLost() {
        for (ZephyrPacketListener listener : mListeners) {
            listener.OnDisconnected();
        }
    }

    /**
     * Bytes before an STX are skipped, and a frame that does not end in ETX is dropped.
     */
    private void receivedByte(byte b) {
        if (mFrameLength == 0 && b != STX) {
            return;
        }
        mFrame[mFrameLength++] = b;
        if (mFrameLength > HEADER_LENGTH && mFrameLength == (mFrame[2] & 0xFF) + FRAME_OVERHEAD) {
            if (b == ETX) {
                deliverFrame();
            }
            mFrameLength = 0;
        }
    }

    private void deliverFrame() {
        int dataLength = mFrame[2] & 0xFF;
        byte[] data = Arrays.copyOfRange(mFrame, HEADER_LENGTH, HEADER_LENGTH + dataLength);
        ZephyrPacketEvent event = new ZephyrPacketEvent(new ZephyrPacketArgs(mFrame[1] & 0xFF, data));
        for (ZephyrPacketListener listener : mListeners) {
            listener.ReceivedPacket(event);
        }
    }
}
