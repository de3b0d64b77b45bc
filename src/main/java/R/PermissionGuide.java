/*
 * Two separate parts share this class. The first builds a dialog of four buttons that lead the
 * user to system settings; it is shown only once unless forced, and a SharedPreferences flag
 * records that it appeared. The second keeps the login token in SharedPreferences, encrypted with
 * an AES-GCM key held in the Android Keystore. saveToken and getToken serialize on LOCK and call
 * encrypt and decrypt, and both of those fetch or create the key through getOrCreateKey.
 */
package R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.provider.Settings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 消息守护权限引导弹框，以及登录 token 的加密存储。
 */
public abstract class PermissionGuide {
    /**
     * 显示权限引导。force=false 时只弹一次(用 SharedPreferences 标记)。
     */
    public static void showGuide(Activity activity, boolean force) {
        // A finishing activity can no longer host a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing()) return;
        if (!force) {
            try {
                SharedPreferences sp = activity.getSharedPreferences("permission_guide", Context.MODE_PRIVATE);
                if (sp.getBoolean("shown", false)) return;
                // The flag is set before the dialog is built, so a failure while showing it still
                // counts as shown.
                sp.edit().putBoolean("shown", true).apply();
            } catch (Exception ignored) {}
        }
        try {
            createGuideDialog(activity).show();
        } catch (Exception ignored) {}
    }

    /**
     * 弹框构建,Material 风格:上 BOLD 标题 + 渐变 ×,正文,4 个引导按钮。
     */
    public static AlertDialog createGuideDialog(final Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 20 dp on every side, converted to pixels by dpToPx.
        int pad = dpToPx(activity, 20);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView title = new TextView(activity);
        title.setText("开启消息守护");
        title.setTextSize(19);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setTextColor(0xFF111111);
        // Width 0 with weight 1 lets the title take all the row space left over after the
        // fixed-size close button.
        LinearLayout.LayoutParams titLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        title.setLayoutParams(titLp);

        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextSize(20);
        close.setTypeface(close.getTypeface(), android.graphics.Typeface.BOLD);
        close.setTextColor(0xFFFFFFFF);
        close.setGravity(android.view.Gravity.CENTER);
        int closeSize = dpToPx(activity, 34);
        GradientDrawable closeBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ 0xFF4F7CFF, 0xFF7C5CFF }
        );
        // A radius of half the side length turns the square close view into a circle.
        closeBg.setCornerRadius(closeSize / 2f);
        close.setBackground(closeBg);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(closeSize, closeSize);
        cLp.leftMargin = dpToPx(activity, 12);
        close.setLayoutParams(cLp);

        titleRow.addView(title);
        titleRow.addView(close);

        TextView desc = new TextView(activity);
        desc.setText("想稳定收到离线消息，请把下面 4 项全部开启；不开启，手机休眠或切到后台后可能收不到新的离线提醒。");
        desc.setTextSize(14);
        desc.setTextColor(0xFF555555);
        desc.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dLp.topMargin = dpToPx(activity, 14);
        desc.setLayoutParams(dLp);

        // Each button gets a SettingsClickListener with its index, 0 to 3 in display order, and
        // the activity; the first two are blue and the last two green.
        Button b1 = createGuideButton(activity, "① 允许通知（必开）", 0xFF1A73E8, new SettingsClickListener(0, activity));
        Button b2 = createGuideButton(activity, "② 忽略电池优化（必开）", 0xFF1A73E8, new SettingsClickListener(1, activity));
        Button b3 = createGuideButton(activity, "③ 自启动 / 关联启动（建议开）", 0xFF0F9D58, new SettingsClickListener(2, activity));
        Button b4 = createGuideButton(activity, "④ 后台弹出界面 / 锁屏显示（建议开）", 0xFF0F9D58, new SettingsClickListener(3, activity));

        TextView footnote = new TextView(activity);
        footnote.setText("（③④ 在「应用详情」页里找；OPPO / vivo 还要进「权限管理」「耗电管理」，不同手机位置不一样）");
        footnote.setTextSize(12);
        footnote.setTextColor(0xFF999999);
        footnote.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fLp.topMargin = dpToPx(activity, 4);
        footnote.setLayoutParams(fLp);

        root.addView(titleRow);
        root.addView(desc);
        root.addView(b1);
        root.addView(b2);
        root.addView(b3);
        root.addView(b4);
        root.addView(footnote);

        // The dialog is cancelable, so the back key or a tap outside it also closes it.
        final AlertDialog dialog = new AlertDialog.Builder(
                activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setView(root)
                .setCancelable(true)
                .create();

        // The close view's listener receives index 4 and the dialog itself, which exists only
        // after create(), so it is wired last.
        close.setOnClickListener(new SettingsClickListener(4, dialog));
        return dialog;
    }

    public static Button createGuideButton(Activity activity, String text, int bgColor,
                                           android.view.View.OnClickListener listener) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setTextSize(15);
        btn.setTextColor(0xFFFFFFFF);
        btn.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dpToPx(activity, 10));
        btn.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(activity, 48));
        lp.topMargin = dpToPx(activity, 10);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Rounds dp times the screen density; for example, 34 dp at density 2.625 is 89.25, which
     * becomes 89 px.
     */
    public static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * 打开本应用的系统「应用详情」页。
     */
    public static void openAppSettings(Activity activity) {
        // The package: URI selects this app's details page; if no activity can handle it, the
        // thrown exception is ignored.
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignored) {}
    }

    /**
     * Guards both token reads and writes, so the plaintext migration in getToken cannot interleave
     * with saveToken.
     */
    public static final Object LOCK = new Object();
    /**
     * Alias of the Keystore key; changing it makes existing enc1: values undecryptable, and
     * getToken then deletes them.
     */
    private static final String KEY_ALIAS = "lorrozo_token_v1";

    public static void saveToken(Context context, String token) {
        // Null or empty tokens are ignored and leave any stored token unchanged.
        if (context == null || token == null || token.isEmpty()) return;
        synchronized (LOCK) {
            try {
                SharedPreferences sp = context.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
                String enc = encrypt(token);
                // The enc1: prefix marks an encrypted value; any failure leaves the old stored
                // value in place.
                sp.edit().putString("auth_token", "enc1:" + enc).apply();
            } catch (Throwable ignored) {}
        }
    }

    public static String getToken(Context context) {
        if (context == null) return "";
        synchronized (LOCK) {
            SharedPreferences sp = context.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
            String stored = sp.getString("auth_token", "");
            // Returns the empty string, never null, when nothing is stored.
            if (stored == null || stored.isEmpty()) return "";
            if (stored.startsWith("enc1:")) {
                try {
                    String dec = decrypt(stored.substring(5));
                    return dec;
                } catch (Throwable e) {
                    // A value that cannot be decrypted is deleted so later reads return empty;
                    // this happens, for example, after the key is lost or when the decoded data is
                    // shorter than 12 bytes.
                    sp.edit().remove("auth_token").apply();
                    return "";
                }
            }
            // 旧的明文 token 读到后就地加密回写
            try {
                String enc = encrypt(stored);
                sp.edit().putString("auth_token", "enc1:" + enc).apply();
            } catch (Throwable ignored) {}
            // Returns the plaintext even if re-encryption failed; the value then stays plain and
            // the migration is tried again on the next read.
            return stored;
        }
    }

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null opens the Android Keystore, which takes no input stream.
        store.load(null);
        Key k = store.getKey(KEY_ALIAS, null);
        // The key is reused when the alias already exists; otherwise it is generated inside the
        // Keystore.
        if (k instanceof SecretKey) return (SecretKey) k;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit AES key restricted to GCM without padding and usable only to encrypt and
        // decrypt.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        kg.init(spec);
        return kg.generateKey();
    }

    public static String encrypt(String plain) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore cipher picks a fresh random one on each call, and it is
        // read back with getIV.
        c.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        // The output is the IV followed by the ciphertext and its GCM tag; for example, a 20-byte
        // token gives 12 + 20 + 16 = 48 bytes, or 64 Base64 characters.
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String b64) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Assumes encrypt's layout: a 12-byte IV, then the ciphertext with its tag.
        byte[] all = Base64.decode(b64, Base64.NO_WRAP);
        byte[] iv = new byte[12];
        System.arraycopy(all, 0, iv, 0, 12);
        byte[] ct = new byte[all.length - 12];
        System.arraycopy(all, 12, ct, 0, ct.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag; doFinal throws if the tag does not verify, and getToken treats that
        // as a corrupt value.
        c.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        byte[] pt = c.doFinal(ct);
        return new String(pt, "UTF-8");
    }
}
