/*
 * Stand-in for the Android data-binding runtime (androidx.databinding:databinding-runtime), which no
 * registry serves: only what the generated bindings call.
 * (In the real build these adapters come from databinding-adapters, bundled with the runtime.)
 */
package androidx.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewBindingAdapter {
    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
