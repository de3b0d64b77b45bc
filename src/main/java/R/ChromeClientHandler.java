/*
 * Connects WebView chrome events to MainActivity for three jobs: picking files, showing fullscreen
 * custom views, and answering page requests for microphone or camera. It keeps no state of its
 * own. Each callback reads and writes shared fields on the activity, such as the chooser callback,
 * the capture Uri, the custom view and the pending permission request. Work that needs a result is
 * started with request code 1 for pickers and the camera, 6 for audio storage permission and 3 for
 * capture permissions, and the matching callback or request is left stored on the activity.
 */
package R;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.lorrozo.chat.MainActivity;

import java.io.File;

/**
 * Holds only the activity reference, so one instance can be set on the WebView for its whole life.
 */
public final class ChromeClientHandler extends WebChromeClient {

    public final MainActivity activity;

    public ChromeClientHandler(MainActivity activity) { this.activity = activity; }

    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one chooser may be pending. An older callback is completed with null so that page's
        // file input is released before the new callback replaces it.
        if (activity.fileChooserCallback != null)
            activity.fileChooserCallback.onReceiveValue(null);
        activity.fileChooserCallback = cb;
        // Clears any capture Uri left from an earlier chooser, so a result can never point at a
        // stale photo file.
        activity.pendingCaptureUri = null;

        // The WebView's own intent built from the params, kept as the last fallback at the end of
        // this method.
        Intent captureIntent = p.createIntent();
        boolean captureRequested = p.isCaptureEnabled();
        Intent cameraIntent = null;
        if (captureRequested) {
            try {
                // The photo goes to a cache subfolder. The millisecond timestamp in the name keeps
                // repeated captures from overwriting each other. If the folder can't be created,
                // no camera intent is built.
                File imageDir = new File(activity.getCacheDir(), "system_camera");
                if (imageDir.exists() || imageDir.mkdirs()) {
                    File img = new File(imageDir, "capture_" + System.currentTimeMillis() + ".jpg");
                    // The authority must match a FileProvider declared as package name plus
                    // ".fileprovider". If it doesn't, getUriForFile throws, and the catch below
                    // drops the camera path.
                    Uri captureUri = FileProvider.getUriForFile(
                            activity, activity.getPackageName() + ".fileprovider", img);
                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Set only after the intent is fully built, so a non-null value always pairs
                    // with a started or about-to-start camera request.
                    activity.pendingCaptureUri = captureUri;
                }
            } catch (Exception ignored) { activity.pendingCaptureUri = null; cameraIntent = null; }
        }
        if (cameraIntent != null) {
            try {
                // Throws when no camera app can handle the intent. The capture Uri is then cleared
                // and the code falls through to the pickers.
                activity.startActivityForResult(cameraIntent, 1);
                return true;
            } catch (Exception ignored) { activity.pendingCaptureUri = null; }
        }

        String accept = MainActivity.acceptedMediaType(p);
        // The permission name depends on the platform: READ_MEDIA_AUDIO from Android 13 (TIRAMISU)
        // on, READ_EXTERNAL_STORAGE before that.
        if ("audio".equals(accept) && activity.checkSelfPermission(
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                        ? android.Manifest.permission.READ_MEDIA_AUDIO
                        : android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The callback is also kept here, along with the params, for the code-6 permission
            // result. Returning true tells WebView the callback will be answered later.
            activity.audioChooserCallback = cb;
            activity.fileChooserParams = p;
            activity.requestPermissions(
                    new String[]{android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                            ? android.Manifest.permission.READ_MEDIA_AUDIO
                            : android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    6);
            return true;
        }

        String[] acceptTypes = p.getAcceptTypes();
        Intent chooserIntent = null;
        // Custom pickers are built only when the page listed accept types. Otherwise the code goes
        // straight to the WebView intent.
        if (acceptTypes != null && acceptTypes.length != 0) {
            String mediaType = MainActivity.acceptedMediaType(p);
            if (mediaType != null) {
                if ("audio".equals(mediaType) && activity.checkSelfPermission(
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                                ? android.Manifest.permission.READ_MEDIA_AUDIO
                                : android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The system document UI needs no storage permission. Its grant flag at the
                    // end gives the chosen Uri read access.
                    chooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    chooserIntent.setType("audio/*");
                    java.util.ArrayList<String> exactMimeTypes = new java.util.ArrayList<>();
                    // Builds exact MIME types without duplicates. For example, [".mp3",
                    // "audio/wav", "image/png", "AUDIO/WAV"] yields ["audio/mpeg", "audio/wav"].
                    // The extension is mapped through MimeTypeMap, the image type is dropped, and
                    // the lowercased repeat is skipped. Extension-derived types are not limited to
                    // audio.
                    for (String accepted : acceptTypes) {
                        if (accepted == null) continue;
                        String normalized = accepted.trim().toLowerCase(java.util.Locale.ROOT);
                        String mime = normalized;
                        if (normalized.startsWith(".")) {
                            mime = android.webkit.MimeTypeMap.getSingleton().
                                    getMimeTypeFromExtension(normalized.substring(1));
                            if (mime == null || exactMimeTypes.contains(mime)) continue;
                        } else if (!mime.startsWith("audio/") && !"video/mp4".equals(mime)) {
                            continue;
                        } else if (exactMimeTypes.contains(mime)) {
                            continue;
                        }
                        exactMimeTypes.add(mime);
                    }
                    if (!exactMimeTypes.isEmpty()) {
                        chooserIntent.putExtra(Intent.EXTRA_MIME_TYPES,
                                exactMimeTypes.toArray(new String[0]));
                    }
                    chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    chooserIntent = new Intent(Intent.ACTION_PICK);
                    chooserIntent.setType(mediaType + "/*");
                    if ("video".equals(mediaType)) {
                        chooserIntent.setPackage("com.coloros.gallery3d");
                    }
                }
            }
        }
        if (chooserIntent != null) {
            try {
                activity.startActivityForResult(chooserIntent, 1);
                return true;
            } catch (Exception ignored) {}
        }
        // Final fallback. If even this fails, the shared state is cleared and false is returned,
        // which tells WebView that no chooser is showing and the callback will not be used.
        try {
            activity.startActivityForResult(captureIntent, 1);
            return true;
        } catch (Exception e) {
            activity.fileChooserCallback = null;
            activity.pendingCaptureUri = null;
            return false;
        }
    }

    @Override public void onShowCustomView(View v, CustomViewCallback cb) {
        // A second custom view while one is showing is refused by reporting it hidden at once.
        if (activity.customView != null) { cb.onCustomViewHidden(); return; }
        activity.customView = v;
        activity.customViewCallback = cb;
        // The view goes into the blackout layer, the overlay is moved onto that layer, and then
        // the layer replaces the content. This keeps the overlay drawn above the fullscreen
        // content.
        activity.blackoutLayer.addView(v);
        MainActivity.attachOverlayTo(activity, activity.blackoutLayer);
        activity.blackoutLayer.setVisibility(View.VISIBLE);
        activity.setContentView(activity.blackoutLayer);
        // Immersive sticky mode hides the status and navigation bars until the user swipes them
        // in.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public void onHideCustomView() {
        // Does nothing when no view is shown, so repeated hide calls are harmless.
        if (activity.customView == null) return;
        activity.customView.setVisibility(View.GONE);
        activity.blackoutLayer.removeView(activity.customView);
        activity.customView = null;
        // The page's callback is told once and then dropped, so it can't fire twice.
        if (activity.customViewCallback != null) {
            activity.customViewCallback.onCustomViewHidden();
            activity.customViewCallback = null;
        }
        activity.blackoutLayer.setVisibility(View.GONE);
        // Reverses the show steps: the overlay goes back to the root layout, the root becomes the
        // content again, and the bars return with a stable fullscreen layout.
        MainActivity.attachOverlayTo(activity, activity.rootLayout);
        activity.setContentView(activity.rootLayout);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onPermissionRequest(PermissionRequest r) {
        Uri origin = r.getOrigin();
        // Requests from origins without a string form, or failing isAllowedUrl, are denied
        // outright.
        if (origin != null && MainActivity.isAllowedUrl(origin.toString())) {
            String[] resources = r.getResources();
            boolean wantAudio = false, wantVideo = false;
            if (resources != null) {
                for (String res : resources) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) wantAudio = true;
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) wantVideo = true;
                }
            }
            // A runtime prompt is needed only for a requested resource whose app permission is not
            // yet granted.
            boolean needMic = wantAudio && activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
            boolean needCam = wantVideo && activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            if (needMic || needCam) {
                java.util.ArrayList<String> ps = new java.util.ArrayList<>();
                // Every wanted permission is listed, even one already granted. The request is
                // parked on the activity for the code-3 result.
                if (wantAudio) ps.add(android.Manifest.permission.RECORD_AUDIO);
                if (wantVideo) ps.add(android.Manifest.permission.CAMERA);
                activity.pendingPermissionRequest = r;
                activity.requestPermissions(ps.toArray(new String[0]), 3);
            } else {
                // Grants the full requested list, including any resource types beyond audio and
                // video capture.
                r.grant(r.getResources());
            }
        } else {
            r.deny();
        }
    }
}
