/*
 * Every method reachable from the page first asks the activity whether the current page is
 * allowed, and returns an empty string, {} or ok:false if it is not; errors are caught and turned
 * into those same results rather than thrown into JavaScript. Signing uses P-256 keys in
 * AndroidKeyStore under the aliases lorrozo_device_sig_v1 and lorrozo_device_sig_v2. The
 * preference active_alias in the lorrozo_device_sig file, default v1, chooses which alias signs.
 * While a device is still on v1, getDevicePublicKey hands out the v2 key, and
 * confirmDeviceKeyRotation flips the preference to v2 only when that same key is passed back.
 */
package R;

import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import com.lorrozo.chat.MainActivity;

import attest.KeyStoreCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView JS 桥：设备信息、Root/模拟器检测与 AndroidKeyStore 设备签名。
 */
@SuppressWarnings("all")
public final class DeviceBridge {
    // 允许原生签名的接口（方法 + 路径）
    public static final String[] sensitiveRoutes = {
        "PUT /api/me/password","DELETE /api/me/account","POST /api/auth/biometric/unbind",
        "POST /api/payment/create-order","POST /api/payment/pay","POST /api/license/order",
        "POST /api/me/referral/redeem","POST /api/me/referral/convert","POST /api/security/device/key"
    };

    /**
     * Host activity that supplies the page allow-check, package manager, preferences, resources
     * and signature helpers for every bridge method.
     */
    public final MainActivity activity;
    public DeviceBridge(MainActivity a) { activity = a; }

    /**
     * 用指定 alias 在 AndroidKeyStore 生成 EC 密钥，对 challenge 签名并返回公钥、签名与证书链；
     * attest=true 且 API 24+ 时为密钥设置证明 challenge。
     */
    public static JSONObject attestSignature(String alias, String challengeB64, boolean attest) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateException, JSONException {
        // Loading with a null parameter opens the platform store with no stream or password; it
        // must be loaded before getCertificateChain is called below.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // A new pair is generated on every call, and in AndroidKeyStore it replaces any key
        // already held under the same alias.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        // The challenge bytes are the UTF-8 bytes of the Base64 text itself, not its decoded
        // content, and those same bytes are signed below, so a verifier must use the string form.
        // Below API 24 no challenge is set.
        if (attest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) KeyStoreCompat.setAttestationChallenge(b, challengeB64.getBytes("UTF-8"));
        g.initialize(b.build());
        KeyPair kp = g.generateKeyPair();
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(kp.getPrivate());
        sig.update(challengeB64.getBytes("UTF-8"));
        byte[] signed = sig.sign();
        JSONObject res = new JSONObject();
        res.put("ok", true);
        res.put("signature", Base64.encodeToString(signed, Base64.NO_WRAP));
        res.put("publicKey", Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP));
        JSONArray chain = new JSONArray();
        java.security.cert.Certificate[] certs = ks.getCertificateChain(alias);
        // A null chain leaves chain as an empty array rather than failing.
        if (certs != null) for (java.security.cert.Certificate c : certs) chain.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
        res.put("chain", chain);
        // Together, sdk and attestRequested show whether a challenge could have been embedded:
        // attest true with an sdk below 24 means it was skipped.
        res.put("sdk", Build.VERSION.SDK_INT);
        res.put("attestRequested", attest);
        return res;
    }

    /**
     * Best-effort removal: any failure, including a missing alias or store, is swallowed, so
     * callers get no signal either way.
     */
    public static void deleteKeyAlias(String alias) {
        try { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); ks.deleteEntry(alias); } catch (Throwable ignored) {}
    }

    /**
     * Heuristic match on lower-cased build strings, where null fields become empty and never
     * match. For example, hardware "ranchu" alone returns true. A product name that merely
     * contains "sdk" is also flagged.
     */
    public static boolean isEmulator() {
        String f = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
        String m = Build.MODEL != null ? Build.MODEL : "";
        String p = Build.PRODUCT != null ? Build.PRODUCT : "";
        String h = Build.HARDWARE != null ? Build.HARDWARE : "";
        String b = Build.BRAND != null ? Build.BRAND : "";
        f=f.toLowerCase();m=m.toLowerCase();p=p.toLowerCase();h=h.toLowerCase();b=b.toLowerCase();
        return f.startsWith("generic") || f.contains("vbox") || f.contains("emulator")
            || m.contains("emulator") || m.contains("android sdk built for")
            || p.contains("sdk") || p.contains("vbox") || p.contains("emulator")
            || h.contains("goldfish") || h.contains("ranchu") || h.contains("vbox")
            || (b.contains("generic") && m.contains("sdk"));
    }

    /**
     * Idempotent: if the alias exists it returns at once, so an existing key keeps its original
     * parameters. Otherwise it creates a P-256 SHA-256 signing key that needs no user
     * authentication, and on API 28 and above also passes the builder through
     * KeyPolicy.configureForApi28.
     */
    public static void ensureKeyExists(String alias) throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (ks.containsAlias(alias)) return;
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) KeyPolicy.configureForApi28(b);
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        g.initialize(b.build()); g.generateKeyPair();
    }

    /**
     * Returns {state, evidence}, where state is rooted, suspect, clean or unknown. Checks run in
     * order and the first hit wins, so a device with both an su binary and test-keys reports
     * rooted with the su path. Any unexpected exception gives unknown.
     */
    public final String[] checkRootState() {
        try {
            final String[] suPaths = {"/system/bin/su","/system/xbin/su","/sbin/su","/su/bin/su","/system/sd/xbin/su","/system/bin/failsafe/su","/data/local/xbin/su","/data/local/bin/su","/data/local/su","/system/xbin/daemonsu"};
            for (String p : suPaths) { if (new java.io.File(p).exists()) return new String[]{"rooted","su:"+p}; }
            final String[] rootPkgs = {"com.topjohnwu.magisk","com.noshufou.android.su","eu.chainfire.supersu","com.koushikdutta.superuser","com.kingroot.kinguser","com.kingo.root","com.qihoo.root","com.zachspong.temprootremovejb","me.phh.superuser"};
            // getPackageInfo throws when the package is not found, and the inner catch turns that
            // into a move to the next name; a normal return counts as installed.
            for (String pkg : rootPkgs) { try { activity.getPackageManager().getPackageInfo(pkg, 0); return new String[]{"rooted","pkg:"+pkg}; } catch (Throwable ignored) {} }
            if (new java.io.File("/system/app/Superuser.apk").exists()) return new String[]{"rooted","apk:Superuser.apk"};
            // Build traits only raise suspect, never rooted. In the next check the whole
            // fingerprint becomes the evidence.
            if ((Build.TAGS != null ? Build.TAGS : "").contains("test-keys")) return new String[]{"suspect","build:test-keys"};
            String fp = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
            if (fp.toLowerCase().contains("/debug") || fp.toLowerCase().endsWith("dev-keys")) return new String[]{"suspect","build:"+fp};
            return new String[]{"clean",""};
        } catch (Throwable e) { return new String[]{"unknown",""}; }
    }

    /**
     * Switches to v2 only when the v2 key exists and the caller passes back exactly its
     * X.509-encoded public key in unwrapped Base64, with surrounding whitespace trimmed. A
     * mismatch, a missing key or an exception leaves the preference unchanged and returns
     * ok:false.
     */
    @JavascriptInterface public String confirmDeviceKeyRotation(String serverPubKeyB64) {
        if (!activity.isCurrentPageAllowed()) return "{\"ok\":false}";
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
            if (!ks.containsAlias("lorrozo_device_sig_v2")) return "{\"ok\":false}";
            if (serverPubKeyB64 == null || serverPubKeyB64.length() == 0) return "{\"ok\":false}";
            java.security.cert.Certificate cert = ks.getCertificate("lorrozo_device_sig_v2");
            if (cert == null) return "{\"ok\":false}";
            String localPubB64 = Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
            if (!localPubB64.equals(serverPubKeyB64.trim())) return "{\"ok\":false}";
            // apply() writes to disk asynchronously, but the new value is visible at once to later
            // preference reads in getActiveKeyPair and findPublicKey.
            activity.getSharedPreferences("lorrozo_device_sig",android.content.Context.MODE_PRIVATE).edit().putString("active_alias","v2").apply();
            return "{\"ok\":true}";
        } catch (Throwable e) { return "{\"ok\":false}"; }
    }

    /**
     * Each fragile lookup has its own catch, so a failure only defaults or drops that field. The
     * outer catch still returns every field put before the failure.
     */
    @JavascriptInterface public String getDeviceInfo() {
        if (!activity.isCurrentPageAllowed()) return "{}";
        JSONObject o = new JSONObject();
        try {
            o.put("brand", Build.BRAND!=null?Build.BRAND:"");
            o.put("model", Build.MODEL!=null?Build.MODEL:"");
            o.put("osVersion", "Android "+(Build.VERSION.RELEASE!=null?Build.VERSION.RELEASE:""));
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("buildId", Build.ID!=null?Build.ID:"");
            o.put("fingerprint", Build.FINGERPRINT!=null?Build.FINGERPRINT:"");
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            o.put("screen", dm.widthPixels+"x"+dm.heightPixels+"@"+dm.density);
            o.put("isEmulator", isEmulator());
            boolean isMultiInst=false;
            // Flags a files directory under a /999/ path, or a package name ending in .p plus
            // digits, such as com.example.p12.
            try { String fp=activity.getFilesDir()!=null?activity.getFilesDir().getAbsolutePath():""; isMultiInst=fp.contains("/999/")||activity.getPackageName().matches(".*\\.p\\d+$"); } catch (Throwable ignored) {}
            o.put("isMultiInstance", isMultiInst);
            String installer="unknown";
            try {
                // API 30 and above reads InstallSourceInfo; older versions use
                // getInstallerPackageName. A null or empty result becomes unknown.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) { android.content.pm.InstallSourceInfo info=activity.getPackageManager().getInstallSourceInfo(activity.getPackageName()); String v=info.getInstallingPackageName(); installer=(v!=null&&!v.isEmpty())?v:"unknown"; }
                else { String v=activity.getPackageManager().getInstallerPackageName(activity.getPackageName()); installer=(v!=null&&!v.isEmpty())?v:"unknown"; }
            } catch (Throwable ignored) {}
            o.put("installer", installer);
            o.put("apkSignatureOk", activity.verifySignature());
            String apkCert = MainActivity.getSigningSha256(activity);
            if (!apkCert.isEmpty()) o.put("apkCert", apkCert);
            long fileSize = 0;
            try { android.content.pm.PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0); android.content.pm.ApplicationInfo ai=pi.applicationInfo; if (ai!=null&&ai.sourceDir!=null) fileSize=new java.io.File(ai.sourceDir).length(); } catch (Throwable ignored) {}
            // apkSize is left out when the size could not be read or is zero.
            if (fileSize>0) o.put("apkSize", fileSize);
            String[] rooted = checkRootState();
            o.put("rootState", rooted[0]);
            o.put("rootEvidence", rooted[1]);
            String clientVersion = "";
            // A null versionName leaves clientVersion out of the JSON, because org.json's put with
            // a null value removes the key.
            try { android.content.pm.PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0); clientVersion = pi.versionName; } catch (Throwable ignored) {}
            o.put("clientVersion", clientVersion);
        } catch (Throwable ignored) {}
        return o.toString();
    }

    /**
     * With neither alias present, a v2 key is created and the preference is set to v2. Otherwise
     * the preference (default v1) picks the alias, falling back to v1 if that alias is missing,
     * and ensureKeyExists creates v1 if needed. For example, preference v2 with the v2 key deleted
     * signs with v1.
     */
    public final KeyPair getActiveKeyPair() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        boolean hasV1 = ks.containsAlias("lorrozo_device_sig_v1");
        if (!hasV1 && !ks.containsAlias("lorrozo_device_sig_v2")) {
            ensureKeyExists("lorrozo_device_sig_v2");
            SharedPreferences prefs=activity.getSharedPreferences("lorrozo_device_sig",android.content.Context.MODE_PRIVATE);
            prefs.edit().putString("active_alias","v2").apply();
            // A null password is passed because keys in AndroidKeyStore carry none.
            PrivateKey k=(PrivateKey)ks.getKey("lorrozo_device_sig_v2",null);
            java.security.PublicKey pub=ks.getCertificate("lorrozo_device_sig_v2").getPublicKey();
            return new KeyPair(pub,k);
        }
        SharedPreferences prefs=activity.getSharedPreferences("lorrozo_device_sig",android.content.Context.MODE_PRIVATE);
        String active=prefs.getString("active_alias","v1");
        String alias="v2".equals(active)?"lorrozo_device_sig_v2":"lorrozo_device_sig_v1";
        if (!ks.containsAlias(alias)) alias="lorrozo_device_sig_v1";
        ensureKeyExists(alias);
        PrivateKey k=(PrivateKey)ks.getKey(alias,null);
        java.security.PublicKey pub=ks.getCertificate(alias).getPublicKey();
        return new KeyPair(pub,k);
    }

    /**
     * Returns an unwrapped Base64 ECDSA signature, or an empty string on any rejection. The signed
     * text is rebuilt from trimmed fields, so stray whitespace never changes what is signed. For
     * example, with now equal to 1000 seconds, timestamps from 700 to 1300 pass.
     */
    @JavascriptInterface public String signDevicePayload(String payload) {
        if (!activity.isCurrentPageAllowed()) return "";
        // 只签白名单接口、时间戳在 300 秒内且摘要为十六进制的四段分片；否则拒签
        String good = "";
        try {
            // The limit of -1 keeps trailing empty fields, so a payload with a trailing newline
            // splits into five parts and is rejected.
            String[] p = String.valueOf(payload).split("\n", -1);
            if (p.length == 4) {
                String route = (p[0].trim() + " " + p[1].trim());
                boolean endpointOk = false;
                for (String r : sensitiveRoutes) { if (r.equals(route)) { endpointOk = true; break; } }
                // Apart from the fixed list, the manual-payment screenshot route is accepted with
                // any single segment that contains no slash.
                if (!endpointOk && route.matches("POST /api/payment/manual/[^/]+/screenshot")) endpointOk = true;
                if (endpointOk) {
                    // A non-numeric timestamp throws and is caught, leaving good empty. The parsed
                    // long is what gets written back, so "0042" is signed as "42".
                    long ts = Long.parseLong(p[2].trim());
                    long now = System.currentTimeMillis() / 1000;
                    if (Math.abs(now - ts) <= 300 && p[3].trim().matches("[0-9A-Fa-f]{16,64}")) {
                        good = p[0].trim() + "\n" + p[1].trim() + "\n" + ts + "\n" + p[3].trim();
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (good.isEmpty()) return "";
        try {
            Signature sig = Signature.getInstance("SHA256withECDSA");
            // Signs with whatever getActiveKeyPair selects, so signatures move to v2 as soon as
            // rotation is confirmed.
            sig.initSign(getActiveKeyPair().getPrivate()); sig.update(good.getBytes("UTF-8"));
            String b64 = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
            return b64;
        } catch (Throwable e) { return ""; }
    }

    /**
     * fdid must be 36 hex or hyphen characters, the nonce 16 to 128 lower-case hex digits, and the
     * lower-cased server key 8 to 64 alphanumerics. Only the nonce goes to NetworkTask. The thread
     * runs in the background, so the return only reports that it started.
     */
    @JavascriptInterface public String proveDevice(String fdid, String nonce, String serverPubKeyB64) {
        if (!activity.isCurrentPageAllowed()) return "{\"ok\":false}";
        final String f = (fdid != null ? fdid : "").trim();
        final String nn = (nonce != null ? nonce : "").trim();
        final String sv = (serverPubKeyB64 != null ? serverPubKeyB64 : "").trim().toLowerCase();
        if (!f.matches("[0-9a-fA-F-]{36}")) return "{\"ok\":false}";
        if (!nn.matches("[0-9a-f]{16,128}")) return "{\"ok\":false}";
        if (!sv.matches("[0-9a-z]{8,64}")) return "{\"ok\":false}";
        Thread t = new Thread(new NetworkTask(this, 2, nn), "dev-proof");
        t.start();
        return "{\"ok\":true,\"started\":true}";
    }

    @JavascriptInterface public String getRegistrationID() {
        if (!activity.isCurrentPageAllowed()) return "";
        // Returns the push SDK's registration ID, or an empty string if the call throws.
        try { return cn.jpush.android.api.JPushInterface.getRegistrationID(activity); } catch (Throwable e) { return ""; }
    }

    /**
     * While still on v1, this returns the pending v2 key. Once findPublicKey gives null (already
     * on v2, or no v1), it returns the active key instead, which on a fresh install first creates
     * v2.
     */
    @JavascriptInterface public String getDevicePublicKey() {
        if (!activity.isCurrentPageAllowed()) return "{\"ok\":false}";
        JSONObject o = new JSONObject();
        try {
            java.security.PublicKey pub=findPublicKey();
            if (pub==null) pub=getActiveKeyPair().getPublic();
            o.put("ok",true);
            o.put("publicKey",Base64.encodeToString(pub.getEncoded(),Base64.NO_WRAP));
        } catch (Throwable e) { try { o.put("ok",false); } catch (Throwable ignored) {} }
        return o.toString();
    }

    /**
     * 当前仍使用 v1 时返回 v2 公钥（v1 存在而 v2 缺失时先生成 v2）；已切到 v2 或无任何密钥时返回 null。
     */
    public final java.security.PublicKey findPublicKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore ks=KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        SharedPreferences prefs=activity.getSharedPreferences("lorrozo_device_sig",android.content.Context.MODE_PRIVATE);
        // A preference of v2 means rotation is done, so there is no pending key to offer.
        if ("v2".equals(prefs.getString("active_alias","v1"))) return null;
        if (ks.containsAlias("lorrozo_device_sig_v2")) { java.security.cert.Certificate c=ks.getCertificate("lorrozo_device_sig_v2"); return c!=null?c.getPublicKey():null; }
        // With no v1 there is nothing to rotate from; getActiveKeyPair handles the fresh-install
        // case.
        if (!ks.containsAlias("lorrozo_device_sig_v1")) return null;
        ensureKeyExists("lorrozo_device_sig_v2"); java.security.cert.Certificate c=ks.getCertificate("lorrozo_device_sig_v2"); return c!=null?c.getPublicKey():null;
    }

    @JavascriptInterface public String getAndroidId() {
        if (!activity.isCurrentPageAllowed()) return "";
        // Trimmed and lower-cased; null, an exception or a failed page check all give an empty
        // string.
        try { String v=android.provider.Settings.Secure.getString(activity.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); return v!=null?v.trim().toLowerCase():""; } catch (Throwable e) { return ""; }
    }
}
