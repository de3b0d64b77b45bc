/*
 * Puts a service into the foreground with a fixed notification id and a service type: one method
 * takes the type from the caller, the other always declares data sync.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * 带类型的前台服务启动（API 29+）。3001 是通话服务的通知 id，1001 是保活服务的。
 */
public final class ForegroundCompat {
    public static void startForegroundWithType(Service service, Notification notification, int type) {
        service.startForeground(3001, notification, type);
    }

    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
