/*
 * Holds one notification button's label and PendingIntent in final fields;
 * NotificationBuilderCompat.build() adds each as an action.
 */
package notification;

import android.app.PendingIntent;

public final class NotificationAction {
    public final CharSequence title;
    public final PendingIntent actionIntent;

    public NotificationAction(CharSequence title, PendingIntent actionIntent) {
        this.title = title;
        this.actionIntent = actionIntent;
    }
}
