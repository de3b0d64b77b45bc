/*
 * Runs one of five small jobs for the activity. Kind 0 starts a new thread running kind 1, which
 * fetches the version JSON, compares it with the installed version and any ignored version, and
 * posts a kind-0 BiometricTask to show the update prompt. Kinds 2, 3 and the default show toasts
 * for an empty image, a forbidden save and a successful save; ImageSaveTask posts kind 4 for
 * success.
 */
package R;

import android.content.SharedPreferences;
import android.widget.Toast;
import android.content.Context;

import com.lorrozo.chat.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public UpdateTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.getClass();

                // Network I/O is not allowed on the main thread on Android, so the check moves to
                // a fresh thread.
                Thread thread = new Thread(new UpdateTask(activity, 1));
                thread.start();
                break;
            case 1:
                activity.getClass();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL("https://www.chatapp.example/api/app/version").openConnection();
                    // Connecting and reading each get 8 seconds before the attempt fails into the
                    // catch.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    // The no-store header asks caches not to serve an old version answer.
                    conn.setRequestProperty("Cache-Control", "no-store");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder body = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Lines are joined without separators, which does not affect the JSON
                        // parse.
                        body.append(line);
                    }
                    reader.close();
                    conn.disconnect();
                    JSONObject json = new JSONObject(body.toString());
                    int latestCode = json.optInt("versionCode", 0);
                    String latestName = json.optString("versionName", "");
                    // A missing downloadUrl defaults to empty, which the check below treats as no
                    // package.
                    String downloadUrl = json.optString("downloadUrl", "");
                    String updateNotes = json.optString("updateLog", "本次更新带来多项优化。");
                    int currentCode = activity.getVersionCode();
                    SharedPreferences autoUpdatePrefs = activity.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
                    int ignoredCode = autoUpdatePrefs.getInt("auto_update_ignore_code", -1);
                    // An ignore entry stops applying once the installed code reaches it. For
                    // example, with ignored 12 and installed 12, the entry is removed and the
                    // ignore value becomes -1.
                    if (ignoredCode > 0 && currentCode >= ignoredCode) {
                        autoUpdatePrefs.edit().remove("auto_update_ignore_code").apply();
                        ignoredCode = -1;
                    }
                    // With latest 13, installed 12 and a non-empty URL, the prompt appears unless
                    // 13 is the ignored code.
                    if (latestCode > currentCode && !downloadUrl.isEmpty() && latestCode != ignoredCode) {
                        // The argument order puts latestName into BiometricTask's downloadUrl slot
                        // and the URL into its updateLog slot, which is what that class's kind 0
                        // expects.
                        activity.runOnUiThread(new BiometricTask(activity, latestCode, latestName, downloadUrl, updateNotes, 0));
                    }
                } catch (Exception e) {
                    // An error status or a failed read still releases the connection.
                    if (conn != null) conn.disconnect();
                }
                break;
            case 2:
                Toast.makeText(activity, "图片数据为空，无法保存", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(activity, "当前页面不允许保存该图片", Toast.LENGTH_LONG).show();
                break;
            default:
                // Any kind above 3 reaches this default and shows the saved-to-album toast.
                Toast.makeText(activity, "已保存到相册「私密群聊」", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
