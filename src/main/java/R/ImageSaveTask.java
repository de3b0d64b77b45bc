/*
 * Saves an image for the activity in two stages. Kind 0 runs on the UI thread: it rejects blank
 * input, asks for storage permission on older Android, and otherwise starts a new thread running
 * kind 1. Kind 1 turns a base64 data URL or a remote URL into bytes and writes them to the
 * gallery. It then posts an UpdateTask kind 4 success toast or a ScriptTask kind 1 failure toast
 * back to the UI thread.
 */
package R;

import android.os.Build;
import android.util.Base64;
import android.widget.Toast;
import android.Manifest;
import android.content.pm.PackageManager;

import com.lorrozo.chat.MainActivity;

public final class ImageSaveTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String dataUrl;
    public final String fileName;

    public ImageSaveTask(int kind, MainActivity activity, String dataUrl, String fileName) {
        this.kind = kind;
        this.activity = activity;
        this.dataUrl = dataUrl;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String fileName = this.fileName;
        String dataUrl = this.dataUrl;
        switch (this.kind) {
            case 0:
                if (dataUrl == null || dataUrl.trim().isEmpty()) {
                    Toast.makeText(activity, "图片数据为空，无法保存", Toast.LENGTH_SHORT).show();
                    break;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                    Toast.makeText(activity, "请允许存储权限后重新点击保存", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    Toast.makeText(activity, "正在保存图片…", Toast.LENGTH_SHORT).show();
                    // The decode and file write leave the UI thread by re-running this class with
                    // kind 1.
                    new Thread(new ImageSaveTask(1, activity, dataUrl, fileName)).start();
                    break;
                }
            // Only non-zero kinds reach this point, because every kind-0 branch breaks.
            default:
                activity.getClass();
                try {
                    byte[] downloadBytes;
                    // The header before the first comma must contain ";base64". For example
                    // "data:image/png;base64,...." is decoded, while a percent-encoded data URL is
                    // rejected.
                    if (dataUrl.startsWith("data:")) {
                        int commaAt = dataUrl.indexOf(',');
                        if (commaAt < 0) {
                            throw new Exception("图片数据格式错误");
                        }
                        if (dataUrl.substring(0, commaAt).contains(";base64")) {
                            downloadBytes = Base64.decode(dataUrl.substring(commaAt + 1), Base64.DEFAULT);
                        } else {
                            throw new Exception("不支持的图片编码方式");
                        }
                    } else {
                        // Any string that does not start with "data:" is treated as a location to
                        // download.
                        downloadBytes = MainActivity.downloadBytes(dataUrl);
                    }
                    // Null or zero-length bytes count as failure, so an empty file is never
                    // written.
                    if (downloadBytes != null && downloadBytes.length != 0) {
                        activity.saveImageToGallery(downloadBytes, fileName);
                        activity.runOnUiThread(new UpdateTask(activity, 4));
                        break;
                    } else {
                        throw new Exception("图片内容为空");
                    }
                } catch (Exception e) {
                    // A null message becomes an unknown-error text, and ScriptTask adds a
                    // save-failed prefix in its toast.
                    String errorMsg = e.getMessage() == null ? "未知错误" : e.getMessage();
                    activity.runOnUiThread(new ScriptTask(activity, errorMsg, 1));
                    break;
                }
        }
    }
}
