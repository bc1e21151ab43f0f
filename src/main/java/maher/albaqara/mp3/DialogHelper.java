package maher.albaqara.mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class DialogHelper {
    private DialogHelper() {
    }

    // The about dialog: the app's name and a line on what it does
    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(R.string.about_text).setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
