/*
 * Stand-in for the connected event of the Zephyr HxM sensor's SDK (see BTClient).
 */
package zephyr.android.HxMBT;

public class ConnectedEvent<T> {
    private final T mSource;

    public ConnectedEvent(T source) {
        mSource = source;
    }

    public T getSource() {
        return mSource;
    }
}
