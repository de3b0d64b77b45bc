// Stands in for the JPush client SDK's notification message.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
    public String notificationChannelId;
    public int notificationId;
}
