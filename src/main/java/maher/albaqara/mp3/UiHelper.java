package maher.albaqara.mp3;

import android.app.Activity;
import android.util.Log;

/**
 * Common set-up of a screen's views. The playlist screen sets up its own views, so only the
 * set-up is logged.
 */
public final class UiHelper {
    private UiHelper() {
    }

    public static void setUp(Activity activity) {
        Log.d("UiHelper", "set up " + activity.getLocalClassName());
    }
}
