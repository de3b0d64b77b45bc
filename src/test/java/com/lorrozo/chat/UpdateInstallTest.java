/*
 * Drives the in-app update flow end to end. BackendServer publishes a version, the activity
 * launches and shows the page's update dialog, and the bridge's dialog actions start a
 * DownloadManager request. finish then fakes the download's completion broadcast. The tests cover
 * opening the installer, the unknown-sources permission detour, retry after a failure, the native
 * dialog for forced updates, and ignoring a dismissed version.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import R.UpdateTask;
import R.WebBridge;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class UpdateInstallTest extends AppTestBase {
    private MainActivity a;
    private WebBridge page;
    private ShadowDownloadManager dm;

    /**
     * Install permission is set before launch, and version code 2 is published before the app
     * checks for updates. The wait ends once the page script shows the v1.1 dialog.
     */
    private void offered(boolean installsAllowed) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        BackendServer.publishVersion(2, "1.1", "https://www.chatapp.example/dl/lorrozo-1.1.apk", "修复若干问题");
        a = launchOnPage("https://www.chat.example/chat");
        page = (WebBridge) shadowOf(a.webView).getJavascriptInterface("Android");
        dm = shadowOf(app.getSystemService(DownloadManager.class));
        waitFor(() -> lastScript(a).contains("发现新版本 v1.1"));
    }

    /**
     * Fakes a completed download. It optionally writes a small file at the request's destination,
     * sets the status, broadcasts ACTION_DOWNLOAD_COMPLETE with the activity's download id, and
     * idles so the receiver runs.
     */
    private void finish(int status, boolean withFile) throws Exception {
        long id = a.downloadId;
        DownloadManager.Request req = dm.getRequest(id);
        if (withFile) {
            File apk = new File(shadowOf(req).getDestination().getPath());
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        }
        shadowOf(req).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateButtonDownloadsAndOpensTheInstaller() throws Exception {
        offered(true);
        page.updateDialogAction();
        assertTrue(lastScript(a).contains("正在下载新版本 v1.1"));
        assertEquals(1, dm.getRequestCount());
        assertEquals("https://www.chatapp.example/dl/lorrozo-1.1.apk", shadowOf(dm.getRequest(a.downloadId)).getUri().toString());
        finish(DownloadManager.STATUS_SUCCESSFUL, true);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider under a name built from version code 2,
        // with read permission granted to the installer.
        assertEquals("content://com.lorrozo.chat.fileprovider/downloads/lorrozo_update_2.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installPermissionFirstThenFailuresOfferRetryOrTheForcedDialog() throws Exception {
        // Without install permission, the button opens the unknown-sources settings and downloads
        // nothing. Returning RESULT_OK once permission is granted starts the download.
        offered(false);
        page.updateDialogAction();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(0, dm.getRequestCount());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, dm.getRequestCount());

        // A failure without a file offers a retry button on the page and opens no installer.
        finish(DownloadManager.STATUS_FAILED, false);
        assertTrue(lastScript(a).contains("新版本下载失败"));
        assertTrue(lastScript(a).contains("\"btn\":\"重试\""));
        assertNull(shadowOf(a).getNextStartedActivity());

        // With updateForced set, a failure shows a native dialog instead. The negative button only
        // finishes the activity; isFinishing is reset so the positive button can be checked on its
        // own: it opens the download site and finishes.
        a.updateForced = true;
        page.updateDialogAction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dm.getRequestCount());
        finish(DownloadManager.STATUS_FAILED, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a).resetIsFinishing();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.chatapp.example", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void closingBeforeDownloadIgnoresThisVersion() {
        offered(true);
        // Closing the dialog before downloading stores version code 2 as ignored. An update check
        // at code 1 then stays silent until a newer code, 3, is published.
        page.updateDialogDismissed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, app.getSharedPreferences("lorrozo_prefs", 0).getInt("auto_update_ignore_code", -1));
        assertTrue(lastScript(a).contains("__lorrozoHideUpdateDialogQuiet"));
        new UpdateTask(a, 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.updateUrl);
        assertFalse(lastScript(a).contains("发现新版本"));
        assertEquals(0, dm.getRequestCount());
        BackendServer.publishVersion(3, "1.2", "https://www.chatapp.example/dl/lorrozo-1.2.apk", "");
        new UpdateTask(a, 1).run();
        assertTrue(lastScript(a).contains("发现新版本 v1.2"));
    }
}
