package R;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.lorrozo.chat.MainActivity;

import java.util.Locale;

/**
 * Runnable for bridge actions that forward a value from the page to the
 * activity; the action is selected by its kind.
 */
public final class LinkAction implements Runnable {
    public final int kind;
    public final String url;
    public final WebBridge host;

    public LinkAction(WebBridge host, String url, int kind) {
        this.host = host;
        this.kind = kind;
        this.url = url;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Save the token passed by the page.
                WebBridge h = host;
                String token = url;
                // A null or empty token saves nothing.
                if (token == null || token.isEmpty())
                    break;
                try {
                    PermissionGuide.saveToken(h.own, token);
                } catch (Exception e) {
                }
                break;
            }
            case 1: {
                // Open a payment link in an external app.
                MainActivity a = host.own;
                String raw = url;
                if (raw == null || raw.isEmpty())
                    return;
                // The block list is matched on the trimmed, lower-cased value. The branches below
                // test raw unchanged.
                String lo = raw.trim().toLowerCase(Locale.ROOT);
                // Never launch local or script schemes from a page.
                if (lo.startsWith("file:") || lo.startsWith("content:") || lo.startsWith("javascript:")
                        || lo.startsWith("data:") || lo.startsWith("blob:"))
                    return;
                try {
                    Intent intent;
                    if (raw.startsWith("intent://")) {
                        // parseUri throws on a malformed link. That lands in the catch below and
                        // shows the toast.
                        intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
                        // intent:// links must pass the wallet check.
                        if (!MainActivity.isWalletIntent(a, intent))
                            return;
                    } else if (raw.startsWith("http://") || raw.startsWith("https://")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(raw));
                    } else if (MainActivity.isWalletScheme(a, raw)) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(raw));
                    } else {
                        return; // Not a wallet — refuse to launch.
                    }
                    // Needed to start another app's activity in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    a.startActivity(intent);
                } catch (Exception e) {
                    // Any failure, including no app able to handle the link, shows this same
                    // message.
                    Toast.makeText(a, "无法打开支付页面，请安装支付宝/微信后重试", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                // Show or hide the watermark text.
                MainActivity a = host.own;
                String text = url;
                // Without an overlay view there is nothing to show or hide.
                if (a.overlayView == null)
                    break;
                // An empty string clears and hides the watermark, and any other text shows it.
                if (text.isEmpty()) {
                    a.overlayView.text = "";
                    // text is a plain field, so the view must be redrawn to show the change.
                    a.overlayView.invalidate();
                    a.overlayView.setVisibility(View.GONE);
                } else {
                    a.overlayView.text = text;
                    a.overlayView.invalidate();
                    a.overlayView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }
}
