package maher.albaqara.mp3;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app-wide parts of a screen: its action bar, its theme style and the items of
 * default_options_menu.
 */
public final class AppHelper {
    private AppHelper() {
    }

    // The theme style is the one the manifest gives the application
    public static int resolveThemeStyle(Activity activity) {
        return activity.getApplicationInfo().theme;
    }

    // Views that the action bar inflates (the refresh spinner, the share button) take the theme
    public static void applyActionBar(ActionBar actionBar, boolean homeAsUp, int theme) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        if (theme != 0) {
            actionBar.getThemedContext().setTheme(theme);
        }
    }

    public static void applyThemeStyle(Activity activity, ActionBar actionBar, int themeStyle) {
        actionBar.setTitle(getThemeLabel(activity, themeStyle));
    }

    public static void applyTitleStyle(ActionBar actionBar, int themeStyle) {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    // The name the app goes by
    public static String getThemeLabel(Context context, int themeStyle) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // About shows dialog 0, the screen's about dialog
    @SuppressWarnings("deprecation")
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
