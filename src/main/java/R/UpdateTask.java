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

                Thread thread = new Thread(new UpdateTask(activity, 1));
                thread.start();
                break;
            case 1:
                activity.getClass();
                HttpURLConnection createUrl = null;
                try {
                    createUrl = (HttpURLConnection) new URL("https://www.chatapp.example/api/app/version").openConnection();
                    createUrl.setConnectTimeout(8000);
                    createUrl.setReadTimeout(8000);
                    createUrl.setRequestProperty("Cache-Control", "no-store");
                    BufferedReader createReader = new BufferedReader(new InputStreamReader(createUrl.getInputStream()));
                    StringBuilder createBuilder = new StringBuilder();
                    while (true) {
                        String line = createReader.readLine();
                        if (line == null) {
                            break;
                        }
                        createBuilder.append(line);
                    }
                    createReader.close();
                    createUrl.disconnect();
                    JSONObject createJson = new JSONObject(createBuilder.toString());
                    int latestCode = createJson.optInt("versionCode", 0);
                    String latestName = createJson.optString("versionName", "");
                    String downloadUrl = createJson.optString("downloadUrl", "");
                    String updateNotes = createJson.optString("updateLog", "本次更新带来多项优化。");
                    int currentCode = activity.getVersionCode();
                    SharedPreferences autoUpdatePrefs = activity.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
                    int ignoredCode = autoUpdatePrefs.getInt("auto_update_ignore_code", -1);
                    if (ignoredCode > 0 && currentCode >= ignoredCode) {
                        autoUpdatePrefs.edit().remove("auto_update_ignore_code").apply();
                        ignoredCode = -1;
                    }
                    if (latestCode > currentCode && !downloadUrl.isEmpty() && latestCode != ignoredCode) {
                        activity.runOnUiThread(new BiometricTask(activity, latestCode, latestName, downloadUrl, updateNotes, 0));
                    }
                } catch (Exception e) {
                    // An error status or a failed read still releases the connection.
                    if (createUrl != null) createUrl.disconnect();
                }
                break;
            case 2:
                activity.getClass();
                Toast.makeText(activity, "图片数据为空，无法保存", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                activity.getClass();
                Toast.makeText(activity, "当前页面不允许保存该图片", Toast.LENGTH_LONG).show();
                break;
            default:
                activity.getClass();
                Toast.makeText(activity, "已保存到相册「私密群聊」", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
