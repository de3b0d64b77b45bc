package R;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorrozo.chat.MainActivity;

public final class PageWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public PageWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap favicon) {
        WatermarkView watermarkView;

        // Recorded at start as well as at finish, so the field follows loads that never complete.
        activity.currentPageUrl = url;
        activity.screenCaptureAlertsEnabled = true;
        try {
            // FLAG_SECURE is re-applied on every page start, blocking screenshots and screen
            // recording of the window. Failures are ignored.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception ignored) {}

        watermarkView = activity.overlayView;
        if (watermarkView != null) {
            // Text is cleared and the overlay hidden at each new page until other code sets it
            // again.
            watermarkView.text = "";
            watermarkView.invalidate();
            activity.overlayView.setVisibility(View.GONE);
        }
    }

    @Override public void onPageFinished(WebView v, String url) {
        activity.currentPageUrl = url;
        // Guarded by the window function, so repeat calls on one document don't redefine it. The
        // style tag is added once per document by id. The dialog reads title, body and button text
        // from JSON or an object, and sets them via textContent so markup shows as text. It hides
        // the close button when forced. Buttons call the Android bridge inside try, so a missing
        // bridge fails silently. The quiet variant removes the dialog without notifying the app.
        v.evaluateJavascript(
            "(function(){" +
            "if(window.__lorrozoUpdateDialog)return;" +
            "var sid='__lorrozo_update_style';" +
            "if(!document.getElementById(sid)){" +
            "var s=document.createElement('style');s.id=sid;" +
            "s.textContent='#__lorrozo_update_overlay{position:fixed;top:0;left:0;right:0;bottom:0;background:rgba(0,0,0,0.6);display:flex;align-items:flex-end;justify-content:center;z-index:2147483647;}" +
            "#__lorrozo_update_overlay .ak-card{background:#ffffff;width:100%;max-width:480px;max-height:80vh;overflow-y:auto;padding:20px 16px;padding-bottom:max(20px,env(safe-area-inset-bottom));border-radius:16px 16px 0 0;box-sizing:border-box;animation:akUp .2s ease-out;}" +
            "#__lorrozo_update_overlay .ak-hd{display:flex;align-items:center;justify-content:space-between;margin-bottom:16px;}" +
            "#__lorrozo_update_overlay .ak-title{font-size:1.1rem;font-weight:600;color:#1f2a44;padding-right:8px;}" +
            "#__lorrozo_update_overlay .ak-close{background:linear-gradient(135deg,#4f7cff,#7c5cff);border:none;color:#fff;border-radius:50%;width:34px;height:34px;min-width:34px;font-size:20px;font-weight:600;line-height:1;padding:0;cursor:pointer;display:flex;align-items:center;justify-content:center;box-shadow:0 2px 8px rgba(79,124,255,0.45);}" +
            "#__lorrozo_update_overlay .ak-body{color:#1f2a44;font-size:0.95rem;line-height:1.7;white-space:pre-wrap;word-break:break-word;}" +
            "#__lorrozo_update_overlay .ak-btn{display:block;width:100%;margin-top:20px;padding:12px;border:none;border-radius:10px;background:#4f7cff;color:#fff;font-size:1rem;font-weight:600;cursor:pointer;}" +
            "@keyframes akUp{from{transform:translateY(24px);opacity:.5}to{transform:none;opacity:1}}';" +
            "document.head.appendChild(s);" +
            "}" +
            "window.__lorrozoUpdateDialog=function(v){" +
            "try{" +
            "var d=(typeof v==='string')?JSON.parse(v):v;" +
            "var old=document.getElementById('__lorrozo_update_overlay');" +
            "if(old&&old.parentNode)old.parentNode.removeChild(old);" +
            "var ov=document.createElement('div');ov.id='__lorrozo_update_overlay';" +
            "var card=document.createElement('div');card.className='ak-card';" +
            "var hd=document.createElement('div');hd.className='ak-hd';" +
            "var t=document.createElement('div');t.className='ak-title';" +
            "t.textContent=d.title||'\u53d1\u73b0\u65b0\u7248\u672c';hd.appendChild(t);" +
            "if(!d.forced){var c=document.createElement('button');c.className='ak-close';" +
            "c.textContent=String.fromCharCode(215);" +
            "c.addEventListener('click',function(){window.__lorrozoHideUpdateDialog();});" +
            "hd.appendChild(c);}" +
            "card.appendChild(hd);" +
            "var b=document.createElement('div');b.className='ak-body';" +
            "b.textContent=d.body||'';card.appendChild(b);" +
            "var btn=document.createElement('button');btn.className='ak-btn';" +
            "btn.textContent=d.btn||'\u7acb\u5373\u66f4\u65b0';" +
            "btn.addEventListener('click',function(){try{Android.updateDialogAction();}catch(e){}});" +
            "card.appendChild(btn);" +
            "ov.appendChild(card);document.body.appendChild(ov);" +
            "}catch(e){}" +
            "};" +
            "window.__lorrozoHideUpdateDialog=function(){" +
            "var old=document.getElementById('__lorrozo_update_overlay');" +
            "if(old&&old.parentNode)old.parentNode.removeChild(old);" +
            "try{Android.updateDialogDismissed();}catch(e){}" +
            "};" +
            "window.__lorrozoHideUpdateDialogQuiet=function(){" +
            "var old=document.getElementById('__lorrozo_update_overlay');" +
            "if(old&&old.parentNode)old.parentNode.removeChild(old);" +
            "};" +
            "})();",
            null
        );
        // The helpers live on the page's window, so a new document loses them. A pending update is
        // therefore pushed again after each load.
        if (activity.updateBody != null) activity.pushUpdateDialog();
    }

    @Override public void onReceivedError(WebView v, int code, String desc, String failUrl) {
        // Only connection, DNS and timeout errors blank the page and show a toast. Other error
        // codes are left to the WebView.
        if (code == ERROR_CONNECT || code == ERROR_HOST_LOOKUP || code == ERROR_TIMEOUT) {
            v.loadUrl("about:blank");
            Toast.makeText(activity, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        boolean isApk = false;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                String p = Uri.parse(url).getPath();
                // Checks only the path, case-insensitively, so a query string such as ?v=2 doesn't
                // hide a .apk link.
                if (p != null) isApk = p.toLowerCase().endsWith(".apk");
            } catch (Exception ignored) {}
            // APK links from allowed hosts are downloaded and installed in-app
            if (isApk && MainActivity.isAllowedUrl(url)) {
                // The name is resolved in order: a fixed string, then the app label, then the file
                // name without ".apk". For example, /dl/App-2.3.apk gives App-2.3.
                String appLabel = "lorrozo";
                try {
                    PackageManager pm = activity.getPackageManager();
                    CharSequence l = pm.getApplicationLabel(activity.getApplicationInfo());
                    if (l != null) appLabel = l.toString();
                } catch (Exception ignored) {}
                try {
                    String path = Uri.parse(url).getPath();
                    if (path != null) {
                        String fn = path.substring(path.lastIndexOf('/') + 1);
                        if (fn.toLowerCase().endsWith(".apk")) appLabel = fn.substring(0, fn.length() - 4);
                    }
                } catch (Exception ignored) {}

                // From Android 8 (O) on, installing needs a per-app permission. If it is missing,
                // the URL and name are saved, the settings screen opens with code 42, and no
                // download starts yet.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                        !activity.getPackageManager().canRequestPackageInstalls()) {
                    activity.updateUrl = url;
                    activity.updateName = appLabel;
                    Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(it, 42);
                    Toast.makeText(activity, "\u8bf7\u5148\u5141\u8bb8\u672c\u5e94\u7528\u5b89\u88c5\u5e94\u7528\uff0c\u518d\u56de\u5230APP\u7ee7\u7eed",
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                activity.startDownload(activity.updateCode, url, appLabel);
                return true;
            }
            // Allowed hosts load in this WebView through loadUrl. All others go to an external
            // app, with a toast when none can open them.
            if (MainActivity.isAllowedUrl(url)) {
                v.loadUrl(url);
            } else {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(activity, "\u65e0\u6cd5\u6253\u5f00\u8be5\u94fe\u63a5", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        // Internal browser and error pages are swallowed without loading.
        if (url.startsWith("chrome://") || url.startsWith("chrome-error://")) return true;
        try {
            Intent it;
            // Only intents and schemes that the wallet checks accept are launched. Every other
            // non-http link is dropped silently.
            if (url.startsWith("intent://")) {
                it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (!MainActivity.isWalletIntent(activity, it)) return true;
            } else if (MainActivity.isWalletScheme(activity, url)) {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else return true;
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        } catch (Exception e) {
            try {
                String http = null;
                int b = url.indexOf("browser_fallback_url=");
                if (b >= 0) {
                    int e2 = url.indexOf('&', b);
                    int semi = url.indexOf(';', b);
                    if (semi >= 0 && (e2 < 0 || semi < e2)) e2 = semi;
                    int s = b + "browser_fallback_url=".length();
                    http = Uri.decode(url.substring(s, e2 > s ? e2 : url.length()));
                }
                // Only an http(s) fallback is used, and it opens in an external viewer rather than
                // this WebView.
                if (http != null && (http.startsWith("http://") || http.startsWith("https://"))) {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(http));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                    return true;
                }
                Toast.makeText(activity, "\u672a\u5b89\u88c5\u652f\u4ed8\u5e94\u7528\uff0c\u65e0\u6cd5\u5b8c\u6210\u652f\u4ed8\uff0c\u8bf7\u5b89\u88c5\u652f\u4ed8\u5b9d\u6216\u5fae\u4fe1\u540e\u91cd\u8bd5", Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {}
        }
        return true;
    }
}
