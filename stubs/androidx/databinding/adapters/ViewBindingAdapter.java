/*
 * Stand-in for the Android data-binding runtime (androidx.databinding:databinding-runtime), which no
 * registry serves: only what the generated bindings call.
 * (In the real build these adapters come from databinding-adapters, bundled with the runtime.)
 */
package androidx.databinding.adapters;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewBindingAdapter {
    /** The listener each view got from setOnAttachStateChangeListener, so a later call can replace it. */
    private static final Map<View, View.OnAttachStateChangeListener> sAttachListeners = new WeakHashMap<>();

    /** Sets the click listener, then the clickable state (setOnClickListener alone makes it clickable). */
    public static void setOnClick(View view, View.OnClickListener clickListener, boolean clickable) {
        view.setOnClickListener(clickListener);
        view.setClickable(clickable);
    }

    /** Replaces the listener set by an earlier call with one forwarding to the given callbacks. */
    public static void setOnAttachStateChangeListener(View view, final OnViewDetachedFromWindow detach,
            final OnViewAttachedToWindow attach) {
        View.OnAttachStateChangeListener listener = null;
        if (detach != null || attach != null) {
            listener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (attach != null) {
                        attach.onViewAttachedToWindow(v);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (detach != null) {
                        detach.onViewDetachedFromWindow(v);
                    }
                }
            };
        }
        View.OnAttachStateChangeListener old;
        synchronized (sAttachListeners) {
            old = listener == null ? sAttachListeners.remove(view) : sAttachListeners.put(view, listener);
        }
        if (old != null) {
            view.removeOnAttachStateChangeListener(old);
        }
        if (listener != null) {
            view.addOnAttachStateChangeListener(listener);
        }
    }

    public interface OnViewDetachedFromWindow {
        void onViewDetachedFromWindow(View v);
    }

    public interface OnViewAttachedToWindow {
        void onViewAttachedToWindow(View v);
    }
}
