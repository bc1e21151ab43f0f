/*
 * Each notify method forwards to log, which writes one debug line under the tag Lifecycle; nothing
 * else is kept or changed.
 */
package maher.albaqara.mp3;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Where a screen reports its lifecycle. This one-screen app has no other part that follows it,
 * so the events are only logged.
 */
public final class LifecycleHelper {
    private static final String TAG = "Lifecycle";

    private LifecycleHelper() {
    }

    private static void log(Activity activity, String event) {
        // A null activity logs as "app", so notifyRestart writes "app restart"; otherwise the
        // class name relative to the package is used, such as "Audio88182 start".
        Log.d(TAG, ((activity == null) ? "app" : activity.getLocalClassName()) + " " + event);
    }

    public static void setupContentLayout(Activity activity, LinearLayout contentLayout) {
        // The layout is only tested for null and logged as "content ready" or "content missing";
        // it is never altered.
        log(activity, "content " + ((contentLayout == null) ? "missing" : "ready"));
    }

    public static void notifyStart(Activity activity) {
        log(activity, "start");
    }

    public static void notifyRestart() {
        log(null, "restart");
    }

    public static void notifyResume(Activity activity) {
        log(activity, "resume");
    }

    public static void notifyPause(Activity activity) {
        log(activity, "pause");
    }

    public static void notifyStop(Activity activity) {
        log(activity, "stop");
    }

    public static void notifyDestroy(Activity activity) {
        log(activity, "destroy");
    }

    public static void notifyBackPressed(Activity activity) {
        log(activity, "back");
    }
}
