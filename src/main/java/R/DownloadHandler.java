/*
 * Turns WebView download requests into system DownloadManager jobs. URLs that fail isAllowedUrl
 * are rejected with a toast. A file name is taken from the Content-Disposition header or the URL
 * path, then the job is enqueued with a completion notification. A toast reports success or
 * failure.
 */
package R;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.lorrozo.chat.MainActivity;

public final class DownloadHandler implements DownloadListener {

    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) { this.activity = activity; }

    @Override public void onDownloadStart(String url, String ua, String disp, String mime, long len) {
        if (!MainActivity.isAllowedUrl(url)) {
            Toast.makeText(activity, "\u5df2\u62e6\u622a\u975e\u672c\u7ad9\u4e0b\u8f7d\u94fe\u63a5", Toast.LENGTH_SHORT).show();
            return;
        }
        // Used when neither the header nor the URL path yields a name.
        String filename = "download";
        if (disp != null) {
            String low = disp.toLowerCase();
            // "filename*=" is preferred over "filename=". The lowercase copy is used only to find
            // the position, and the value is cut from the original so its case is kept. For
            // example, "attachment; filename*=UTF-8''report%201.pdf" becomes
            // "UTF-8''report%201.pdf", then "report%201.pdf" after the quote pair, then "report
            // 1.pdf" after decoding.
            int idx = low.indexOf("filename*=");
            if (idx >= 0) {
                String val = disp.substring(idx + "filename*=".length());
                int semi = val.indexOf(';');
                if (semi >= 0) val = val.substring(0, semi);
                val = val.trim();
                int q = val.indexOf("''");
                if (q >= 0) val = val.substring(q + 2);
                filename = MainActivity.sanitizeFileName(Uri.decode(val));
            } else {
                int idx2 = low.indexOf("filename=");
                if (idx2 >= 0) {
                    String val = disp.substring(idx2 + "filename=".length());
                    int semi = val.indexOf(';');
                    if (semi >= 0) val = val.substring(0, semi);
                    // Quotes are stripped, so attachment; filename="a.pdf" becomes a.pdf.
                    filename = MainActivity.sanitizeFileName(val.trim().replace("\"", ""));
                } else {
                    try {
                        String p = Uri.parse(url).getPath();
                        if (p != null) {
                            // Takes the last path segment, so /files/x/report.pdf gives
                            // report.pdf. A path ending in "/" gives an empty name, and the
                            // default stays.
                            String last = p.substring(p.lastIndexOf('/') + 1);
                            if (!last.isEmpty()) filename = MainActivity.sanitizeFileName(last);
                        }
                    } catch (Exception ignored) {}
                }
            }
        } else {
            try {
                String p = Uri.parse(url).getPath();
                if (p != null) {
                    String last = p.substring(p.lastIndexOf('/') + 1);
                    if (!last.isEmpty()) filename = MainActivity.sanitizeFileName(last);
                }
            } catch (Exception ignored) {}
        }
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(filename);
            req.setDescription("\u6b63\u5728\u4e0b\u8f7d\u6587\u4ef6");
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(false);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From Android 10 (Q) on, files go to the public Downloads folder. Before that, they
            // go to the app-specific external Downloads folder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                req.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename);
            }
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(activity, "\u5f00\u59cb\u4e0b\u8f7d\uff1a".concat(filename), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_LONG).show();
        }
    }
}
