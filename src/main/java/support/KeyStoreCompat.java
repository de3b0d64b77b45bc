/*
 * Takes a service out of the foreground and also removes its notification.
 */
package support;

import android.app.Service;

public final class KeyStoreCompat {
    public static void stopForegroundNotification(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
