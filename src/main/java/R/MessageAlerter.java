/*
 * Plays a local sound and vibration for an incoming message and repeats it through a main-thread
 * handler. play filters by alert key through allowAlert, stops anything still running, plays once,
 * then schedules repeatTask. Each DelayedTask run calls playAlert(false) and reschedules itself
 * until repeatCount reaches zero. All playback state lives in static fields shared with
 * DelayedTask and SoundCompletionListener, and stopAlert resets it.
 */
package R;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import compat.VibrationHelper;

/**
 * Local alert sound + vibration for new messages.
 * Mentions use their own tones and a longer vibration pattern.
 * An alert repeats up to 3 times, 30 s apart; the same alert key is ignored for 60 s.
 */
public abstract class MessageAlerter {

    /**
     * Bound to the main looper, so repeat plays run on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Context appContext = null;
    public static MediaPlayer player = null;
    public static Vibrator vibrator = null;
    public static boolean mention = false;
    public static int repeatCount = 0;
    public static boolean repeating = false;
    /**
     * Last allowed time in ms for each alert key; every allowAlert call prunes entries older than
     * 60 s.
     */
    public static final HashMap<String, Long> recentTimes = new HashMap<>();
    public static final DelayedTask repeatTask = new DelayedTask(0);

    /**
     * Returns false only when the key is throttled; otherwise it returns true, even when ctx is
     * null or playback throws.
     */
    public static synchronized boolean play(Context ctx, boolean isMention, String alertKey) {
        try {
            if (!allowAlert(alertKey)) return false;
            // Clears any earlier repeat loop, player and vibration before the new alert starts.
            stopAlert();
            if (ctx == null) return true;
            appContext = ctx.getApplicationContext();
            mention = isMention;
            // Three plays in total: one now, then one at 30 s and one at 60 s. The count goes from
            // 3 to 2 here, then 2 to 1 and 1 to 0 in repeatTask.
            repeatCount = 3;
            repeating = true;
            playAlert(true);
            repeatCount--;
            if (repeatCount > 0) handler.postDelayed(repeatTask, 30000);
            else repeating = false;
        } catch (Throwable ignored) {}
        return true;
    }

    public static synchronized boolean allowAlert(String alertKey) {
        // Null, empty and "0" keys are never throttled or recorded.
        if (alertKey == null || alertKey.isEmpty() || "0".equals(alertKey)) return true;
        long now = System.currentTimeMillis();
        try {
            Iterator<Map.Entry<String, Long>> it = recentTimes.entrySet().iterator();
            while (it.hasNext()) {
                // Stale keys are dropped so the map stays small; an entry exactly 60000 ms old
                // survives this pass and is still refused below.
                if (now - it.next().getValue() > 60000) it.remove();
            }
        } catch (Throwable ignored) {}
        Long last = recentTimes.get(alertKey);
        // Example: a key allowed at t=0 is refused at t=45000 and allowed again at t=61000.
        if (last != null && now - last <= 60000) return false;
        recentTimes.put(alertKey, now);
        return true;
    }

    public static void playAlert(boolean focus) {
        Context ctx = appContext;
        if (ctx == null) return;

        boolean silent = false;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Silent ringer mode suppresses only the sound; the vibration below still runs.
            if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) silent = true;
        } catch (Throwable ignored) {}

        if (!silent) {
            try {
                // A mention uses mention_alert on its first play and mention_tone on repeats;
                // other messages always use msg_alert.
                String name = mention ? (focus ? "mention_alert" : "mention_tone") : "msg_alert";
                int resId = ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName());
                // getIdentifier returns 0 when no raw resource has that name, and then no sound
                // plays.
                if (resId != 0) {
                    // The previous player is released before it is replaced, so at most one sound
                    // plays at a time.
                    try { if (player != null) player.stop(); } catch (Throwable ignored) {}
                    try { if (player != null) player.release(); } catch (Throwable ignored) {}
                    player = null;
                    MediaPlayer mp = new MediaPlayer();
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId);
                    mp.setDataSource(ctx, uri);
                    mp.setOnCompletionListener(new SoundCompletionListener());
                    mp.prepare();
                    mp.start();
                    // Stored only after start succeeds; SoundCompletionListener clears it when
                    // playback ends.
                    player = mp;
                }
            } catch (Throwable ignored) {}
        }

        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Timings in ms start with an initial delay: mentions buzz 300, pause 150 and buzz
                // 300 again, while other messages buzz 200 once.
                long[] pattern = mention
                    ? new long[]{0, 300, 150, 300}
                    : new long[]{0, 200};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationHelper.createWaveform(pattern));
                } else {
                    // Repeat index -1 plays the pattern once.
                    vibrator.vibrate(pattern, -1);
                }
            }
        } catch (Throwable ignored) {}
    }

    public static synchronized void stopAlert() {
        repeating = false; repeatCount = 0;
        try { handler.removeCallbacks(repeatTask); } catch (Throwable ignored) {}
        try { if (player != null) player.stop(); } catch (Throwable ignored) {}
        try { if (player != null) player.release(); } catch (Throwable ignored) {}
        player = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        vibrator = null;
    }
}
