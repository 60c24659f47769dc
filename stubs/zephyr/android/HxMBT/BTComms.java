/*
 * Stand-in for the byte link of the Zephyr HxM sensor's SDK (see BTClient): it hands the bytes a
 * BTClient receives, and the loss of its link, to the protocols built on it.
 */
package zephyr.android.HxMBT;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTComms {
    private final List<ZephyrProtocol> mProtocols = new CopyOnWriteArrayList<>();

    void addProtocol(ZephyrProtocol protocol) {
        mProtocols.add(protocol);
    }

    void received(byte[] buffer, int length) {
        for (ZephyrProtocol protocol : mProtocols) {
            protocol.received(buffer, length);
        }
    }

    void lost() {
        for (ZephyrProtocol protocol : mProtocols) {
            protocol.linkLost();
        }
    }
}
