/*
 * Shows a drawable resource in an image view through the deprecated getDrawable without a theme.
 */
package maher.albaqara.mp3;

import android.content.res.Resources;
import android.widget.ImageView;

public final class ImageHelper {
    private ImageHelper() {
    }

    @SuppressWarnings("deprecation")
    public static void loadBackground(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
