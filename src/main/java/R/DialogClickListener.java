/*
 * Handles a dialog button press. Kind 0 just closes the activity, and any other kind first tries
 * to open the site in a browser and then closes it.
 */
package R;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorrozo.chat.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.finish();
                break;
            default:
                activity.getClass();
                // If no app can handle the intent, the exception is ignored, so finish still runs.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chatapp.example"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
                activity.finish();
                break;
        }
    }
}
