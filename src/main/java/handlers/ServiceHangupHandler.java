/*
 * One-method callback interface that implementers supply; it passes no data.
 */
package handlers;

public interface ServiceHangupHandler {
    void onBroadcastReceived();
}
