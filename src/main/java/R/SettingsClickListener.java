/*
 * The action code picks the effect: 0 opens this app's notification settings, 1 asks for an
 * exemption from battery optimization, 2 and 3 both call PermissionGuide.openAppSettings, and any
 * other value dismisses a dialog. For 0 to 3 the target must be an Activity, and otherwise an
 * AlertDialog, or the cast throws. Each intent that fails to start falls back to
 * PermissionGuide.openAppSettings.
 */
package R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.provider.Settings;

/**
 * 按 action 分派的点击监听：打开通知设置、电池优化设置、应用设置，或关闭对话框。
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public SettingsClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                Activity a = (Activity) this.target;
                try {
                    Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
                    a.startActivity(i);
                } catch (Exception ex) { PermissionGuide.openAppSettings(a); }
                break;
            }
            case 1: {
                Activity a = (Activity) this.target;
                try {
                    a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + a.getPackageName())));
                } catch (Exception ex) {
                    // If the per-app request cannot be started, the general battery-optimization
                    // list is tried before the app settings.
                    try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                    catch (Exception ex2) { PermissionGuide.openAppSettings(a); }
                }
                break;
            }
            case 2: {
                PermissionGuide.openAppSettings((Activity) this.target);
                break;
            }
            case 3: {
                PermissionGuide.openAppSettings((Activity) this.target);
                break;
            }
            default: {
                ((AlertDialog) this.target).dismiss();
                break;
            }
        }
    }
}
