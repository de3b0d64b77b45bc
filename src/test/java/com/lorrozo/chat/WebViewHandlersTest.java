/*
 * Tests the WebViewClient, WebChromeClient and download listener that the activity installs on its
 * WebView by calling their callbacks directly. The test also plays the system's part for the
 * activities and permission requests those callbacks start. Answers go back through
 * ShadowActivity.receiveResult, so each test follows a request from the callback, through the
 * intent it started, to what reaches the page or the DownloadManager. Host checks recur
 * throughout: allowed hosts are served in-app, and other hosts are opened externally, refused or
 * denied.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import R.WebBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class WebViewHandlersTest extends AppTestBase {
    private MainActivity a;
    private WebView wv;
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * Collects each array the file chooser callback hands to the page, in call order; a null entry
     * means nothing was chosen.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    @Before
    public void open() {
        a = launchOnPage("https://www.chat.example/chat");
        wv = a.webView;
        client = shadowOf(wv).getWebViewClient();
        chrome = shadowOf(wv).getWebChromeClient();
    }

    private ShadowActivity.IntentForResult nextForResult() {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Answers the app's pending runtime-permission request as the system dialog would; returns what was asked. */
    private String[] answerPermissions(boolean grant) {
        // The permission request shows up as a started-for-result intent with the
        // REQUEST_PERMISSIONS action, so it is read and answered like any other result.
        ShadowActivity.IntentForResult req = nextForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", req.intent.getAction());
        String[] names = req.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // A new int array is all 0, which is PERMISSION_GRANTED, so only the deny branch fills it;
        // granting also records the permissions on the application so that later permission checks
        // pass.
        int[] results = new int[names.length];
        if (grant) shadowOf((Application) app).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    private static WebChromeClient.FileChooserParams params(boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /**
     * Records what the chrome client does with a WebView media request: granted holds the array
     * passed to grant, and denied turns true on deny.
     */
    private static final class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void linksStayInsideOnlyForAllowedHostsAndWalletIntentsFallBackToBrowser() {
        // An allowed host loads inside the WebView, returning true and starting no activity;
        // another host goes to an external ACTION_VIEW and leaves the WebView's last URL
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://www.messenger.example/chat?id=3"));
        assertEquals("https://www.messenger.example/chat?id=3", shadowOf(wv).getLastLoadedUrl());
        assertNull(nextActivity());
        client.shouldOverrideUrlLoading(wv, "http://news.example/a");
        Intent out = nextActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://news.example/a", out.getDataString());
        assertEquals("https://www.messenger.example/chat?id=3", shadowOf(wv).getLastLoadedUrl());

        // Wallet intent: URL with a percent-encoded browser_fallback_url; while activities are
        // unchecked it starts in the named package.
        String wallet = "intent://platformapi/startapp?saId=10000007#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;"
                + "S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fh5%3Fo%3D1;end";
        assertTrue(client.shouldOverrideUrlLoading(wv, wallet));
        assertEquals("com.eg.android.AlipayGphone", nextActivity().getPackage());
        // Each refused URL still returns true, so the WebView does not load it itself, and it
        // starts nothing.
        for (String refused : new String[]{"file:///etc/hosts", "market://details?id=x",
                "intent://x#Intent;scheme=https;package=com.evil.app;end"}) {
            assertTrue(client.shouldOverrideUrlLoading(wv, refused));
            assertNull(refused, nextActivity());
        }

        shadowOf((Application) app).checkActivities(true);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example/h5?o=1")), new ResolveInfo());
        client.shouldOverrideUrlLoading(wv, wallet);
        assertEquals("https://pay.example/h5?o=1", nextActivity().getDataString());
        // A wallet scheme with no fallback and no handler ends in a toast.
        client.shouldOverrideUrlLoading(wv, "weixin://wap/pay?prepayid=1");
        assertEquals("未安装支付应用，无法完成支付，请安装支付宝或微信后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkLinkOnAllowedHostAsksForInstallPermissionThenDownloadsInApp() {
        String apk = "https://www.chatapp.example/dl/lorrozo-2.0.apk";
        // Without permission to install unknown apps, an APK link on an allowed host opens the
        // unknown-sources settings with request code 42 instead of downloading.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(client.shouldOverrideUrlLoading(wv, apk));
        ShadowActivity.IntentForResult ask = nextForResult();
        assertEquals(42, ask.requestCode);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ask.intent.getAction());

        // Once permission is granted and settings return, the held link is downloaded. The request
        // is titled with the file name minus .apk ("lorrozo-2.0"), and its id is saved under
        // auto_update_dlid.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request r = dm.getRequest(a.downloadId);
        assertEquals(Uri.parse(apk), shadowOf(r).getUri());
        assertEquals("lorrozo-2.0", shadowOf(r).getTitle().toString());
        assertEquals(a.downloadId, app.getSharedPreferences("lorrozo_prefs", 0).getLong("auto_update_dlid", -1));

        // An APK on another host is not downloaded; it is opened externally like any other foreign
        // link.
        client.shouldOverrideUrlLoading(wv, "https://evil.example/x.apk");
        assertEquals(1, dm.getRequestCount());
        assertEquals("https://evil.example/x.apk", nextActivity().getDataString());
    }

    @Test
    public void pageLoadInjectsUpdateDialogAndRepushesPendingOne() {
        // A finished load on an allowed page injects the definition of
        // window.__lorrozoUpdateDialog.
        client.onPageFinished(wv, "https://www.chat.example/chat");
        assertTrue(lastScript(a).contains("window.__lorrozoUpdateDialog=function"));
        WebBridge web = (WebBridge) shadowOf(wv).getJavascriptInterface("Android");
        // An update found before a reload stays pending, and after the next start and finish the
        // call to the dialog is the last script evaluated, so the reload does not lose it.
        web.checkAppUpdate(7, "3.1", "https://www.chatapp.example/a.apk", "新功能");
        client.onPageStarted(wv, "https://www.chat.example/chat", null);
        client.onPageFinished(wv, "https://www.chat.example/chat");
        String js = lastScript(a);
        assertTrue(js, js.startsWith("window.__lorrozoUpdateDialog && window.__lorrozoUpdateDialog({"));
        assertTrue(js, js.contains("发现新版本 v3.1"));
    }

    @Test
    public void fileChooserPicksImagesAndCapturesThroughFileProvider() {
        assertTrue(chrome.onShowFileChooser(wv, chosen::add, params(false, "image/*")));
        ShadowActivity.IntentForResult pick = nextForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri img = Uri.parse("content://media/external/images/media/5");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(img));
        assertArrayEquals(new Uri[]{img}, chosen.get(0));

        // With capture on, the camera writes to a FileProvider URI that the app creates; the
        // camera returns no data intent, so the app hands back that output URI itself.
        assertTrue(chrome.onShowFileChooser(wv, chosen::add, params(true, "image/*")));
        ShadowActivity.IntentForResult cam = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorrozo.chat.fileprovider", out.getAuthority());
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, chosen.get(1));
    }

    @Test
    public void audioChooserAsksForPermissionFirst() {
        String[] perm = {Manifest.permission.READ_MEDIA_AUDIO};
        chrome.onShowFileChooser(wv, chosen::add, params(false, "audio/*"));
        // Audio needs READ_MEDIA_AUDIO first and asks for it with request code 6; on denial the
        // callback is still answered with null and a toast explains why.
        assertEquals(6, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(perm, answerPermissions(false));
        assertArrayEquals(new Uri[][]{null}, chosen.toArray(new Uri[0][]));
        assertEquals("未获得读取音频权限，无法选择音频", ShadowToast.getTextOfLatestToast());

        chrome.onShowFileChooser(wv, chosen::add, params(false, "audio/*"));
        // After a grant, the audio picker opens with no new chooser call from the page.
        answerPermissions(true);
        ShadowActivity.IntentForResult pick = nextForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
    }

    @Test
    public void mediaPermissionGrantedToAllowedOriginsAfterRuntimePermissionOthersDenied() {
        MediaRequest call = new MediaRequest("https://www.chat.example/",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(call);
        // An allowed origin first triggers a runtime request for RECORD_AUDIO and CAMERA with code
        // 3, and the page's request is granted only after that answer, with every resource it
        // asked for.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(call.granted);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, answerPermissions(true));
        assertArrayEquals(call.resources, call.granted);

        MediaRequest again = new MediaRequest("https://www.messenger.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // With the runtime permissions already held, a request from the other allowed host is
        // granted at once.
        chrome.onPermissionRequest(again);
        assertArrayEquals(again.resources, again.granted);
        MediaRequest foreign = new MediaRequest("https://evil.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // An origin outside the allowed hosts is denied without any grant.
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(foreign.granted);
    }

    @Test
    public void fullScreenVideoGoesInAndOut() {
        View video = new View(a);
        int[] hidden = {0};
        // Entering full screen swaps the content view to blackoutLayer and moves both the video
        // and the watermark overlay into it, so the watermark stays visible over full-screen
        // video.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(a.blackoutLayer, shadowOf(a).getContentView());
        assertSame(a.blackoutLayer, video.getParent());
        assertSame(a.blackoutLayer, a.overlayView.getParent());
        assertEquals(View.VISIBLE, a.blackoutLayer.getVisibility());

        // Leaving full screen calls the page's callback once, restores rootLayout, detaches the
        // video and returns the overlay to the root layout.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertSame(a.rootLayout, shadowOf(a).getContentView());
        assertNull(video.getParent());
        assertSame(a.rootLayout, a.overlayView.getParent());
        assertEquals(View.GONE, a.blackoutLayer.getVisibility());
    }

    @Test
    public void downloadsTakeNameFromContentDispositionAndRefuseForeignHosts() {
        DownloadListener dl = shadowOf(wv).getDownloadListener();
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(DownloadManager.class));
        // The filename* form is percent-decoded as UTF-8 to give the shown name.
        dl.onDownloadStart("https://www.chat.example/files/9", "ua",
                "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf", "application/pdf", 10);
        assertEquals("开始下载：报告.pdf", ShadowToast.getTextOfLatestToast());
        // A quoted name keeps only its last segment after the backslashes, and the colon becomes
        // an underscore: "..\a\b:c.txt" gives "b_c.txt".
        dl.onDownloadStart("https://www.chat.example/files/10", "ua", "attachment; filename=\"..\\a\\b:c.txt\"", "text/plain", 10);
        assertEquals("开始下载：b_c.txt", ShadowToast.getTextOfLatestToast());
        // With no Content-Disposition, the name comes from the URL's last path segment.
        dl.onDownloadStart("https://www.chat.example/f/report.zip", "ua", null, "application/zip", 10);
        assertEquals("开始下载：report.zip", ShadowToast.getTextOfLatestToast());
        assertEquals(3, dm.getRequestCount());

        // A download from another host is refused with a toast, and the request count stays at 3.
        dl.onDownloadStart("https://evil.example/x.exe", "ua", null, "application/octet-stream", 10);
        assertEquals("已拦截非本站下载链接", ShadowToast.getTextOfLatestToast());
        assertEquals(3, dm.getRequestCount());
    }

    @Test
    public void screenCaptureReachesThePageWhileAlertsAreOn() {
        WebBridge web = (WebBridge) shadowOf(wv).getJavascriptInterface("Android");
        // With protection off, a screen capture sends nothing to the page; with it on, the page
        // gets __onScreenCapture with the tag "api34".
        web.setPrivacyProtection(false);
        a.screenCaptureListener.onScreenCaptured();
        assertFalse(lastScript(a).contains("__onScreenCapture"));
        web.setPrivacyProtection(true);
        a.screenCaptureListener.onScreenCaptured();
        assertEquals("window.__onScreenCapture && window.__onScreenCapture(\"api34\");", lastScript(a));
    }
}
