package maher.albaqara.mp3;

import android.content.Context;

public class ThemeHelper {
    // The id of this app's style of that name, or 0 when it has none
    public int resolveTheme(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
