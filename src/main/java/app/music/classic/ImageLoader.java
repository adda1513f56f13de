package app.music.classic;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a screen's background image into its view.
 */
final class ImageLoader {
    private ImageLoader() {
    }

    static void loadImage(ImageView view, Resources resources, int drawableId) {
        view.setImageDrawable(resources.getDrawable(drawableId));
    }
}
