/*
 * Builds and starts view animations for screen transitions, modal views and overlays from a JSON
 * transition object whose "animation", "direction" and "time" keys pick the effect. getAnimator is
 * the shared core: it moves the incoming and outgoing views and returns the animator that carries
 * the caller's end listener. animateTransition, animateModalView and removeModal attach end
 * listeners that update LayoutManager state and notify the LayoutAnimatorListener through
 * finishAnimation. A ViewPropertyAnimator starts on its own at the next frame, so each animator
 * returned here is already running. modalAnimator and modalCancelled let cancelModalTransition
 * stop a modal removal without clearing the modal.
 */
package com.ralnotor.troposphere.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class LayoutAnimator {

    /**
     * Default duration in milliseconds, used when the JSON has no "time" key and by the
     * fixed-length modal and overlay effects.
     */
    public static final int ANIMATION_DURATION = 330;
    protected final LayoutManager layoutManager;
    /**
     * One shared linear interpolator is given to every translate animator built by
     * getTranslateAnimator.
     */
    private static LinearInterpolator interpolator = new LinearInterpolator();
    private LayoutAnimatorListener layoutAnimatorListener;
    /**
     * Kept from removeModal so cancelModalTransition can cancel that same animator later.
     */
    private ViewPropertyAnimator modalAnimator;
    /**
     * Read by removeModal's end listener; cancel() also fires onAnimationEnd, so this flag is what
     * stops a cancelled removal from clearing the modal.
     */
    private boolean modalCancelled;

    public LayoutAnimator(LayoutManager layoutManager, LayoutAnimatorListener listener) {
        this.layoutManager = layoutManager;
        layoutAnimatorListener = listener;
    }

    /**
     * Both alphas are raised to at least 0.2, so the view never fully vanishes:
     * getFadeAnimation(0, 1) fades from 0.2 to 1.0 over 330 ms.
     */
    public static Animation getFadeAnimation(float startAlpha, float endAlpha) {
        float _startAlpha = Math.max(0.2f, startAlpha);
        float _endAlpha = Math.max(0.2f, endAlpha);
        AlphaAnimation fade = new AlphaAnimation(_startAlpha, _endAlpha);
        fade.setDuration(ANIMATION_DURATION);
        return fade;
    }

    /**
     * Values are fractions of the view's own size, so fromY -1 to 0 slides the view in from one
     * full height above its place, speeding up as it goes.
     */
    public static Animation getTranslateAnimation(float fromXVal, float toXVal, float fromYVal, float toYVal) {
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, fromXVal,
                TranslateAnimation.RELATIVE_TO_SELF, toXVal,
                TranslateAnimation.RELATIVE_TO_SELF, fromYVal,
                TranslateAnimation.RELATIVE_TO_SELF, toYVal);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Returns null for "none", for an unknown type or for an unknown direction; in that case no
     * listener is attached and no end callback will ever fire, so callers must handle null
     * themselves.
     */
    private ViewPropertyAnimator getAnimator(final View view, final View mainView, JSONObject json, Animator.AnimatorListener animatorListener, boolean isBack) {

        ViewPropertyAnimator animator = null;

        String animationType = json.optString("animation", "none");
        String direction = json.optString("direction", "");

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // A view that has not been laid out yet reports zero size; the container's size is used
        // instead so slide distances are not zero.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = layoutManager.contentContainer.getWidth();
            viewHeight = layoutManager.contentContainer.getHeight();
        }

        // Each view has one ViewPropertyAnimator, so a listener left from an earlier transition
        // would otherwise fire for this one.
        view.animate().setListener(null);
        if (mainView != null) {
            mainView.animate().setListener(null);
        }

        // Zero is the resting translation; views slide from or to it.
        final int xOffset = 0;
        final int yOffset = 0;
        final int duration = json.optInt("time", ANIMATION_DURATION);

        switch (animationType) {
            // The incoming view rises from one view height below while the outgoing view shrinks
            // back; isBack swaps the two roles. Only the incoming view's animator is returned, so
            // the caller's listener follows that animator.
            case "activity_in": {
                View inView = isBack ? mainView : view;
                final View outView = isBack ? view : mainView;
                if (inView != null) {
                    inView.bringToFront();
                    animator = getTranslateAnimator(inView, xOffset, viewHeight, xOffset, yOffset, duration);
                    // The outgoing view is passed to clearParentView only after the incoming view
                    // has finished covering it.
                    animator.withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            LayoutManager.clearParentView(outView);
                        }
                    });
                }
                if (outView != null) {
                    // Black shows around the shrunken view; animateTransition's end listener sets
                    // the container back to white.
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    // The shrink is shorter than the slide, for example 330 / 1.3 gives 253 ms
                    // once the cast drops the fraction.
                    outView.animate().setDuration((long) (duration / 1.3f)).scaleX(0.9f).scaleY(0.85f)
                            .translationY(viewHeight * 0.15f)
                            .setInterpolator(new DecelerateInterpolator());
                }
                break;
            }

            // Reverse of activity_in: the outgoing view drops off the bottom while the view behind
            // grows back to full size.
            case "activity_out": {
                View outView = isBack ? view : mainView;
                View inView = isBack ? mainView : view;
                if (outView != null) {
                    outView.bringToFront();
                }

                if (outView != null) {
                    // Runs for duration / 1.3, so it ends before the scale-up below, which takes
                    // the full duration.
                    animator = getTranslateAnimator(outView, xOffset, yOffset, xOffset, viewHeight, (long) (duration / 1.3f))
                            .setInterpolator(new AccelerateInterpolator())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    LayoutManager.clearParentView(outView);
                                }
                            });
                }
                if (inView != null) {
                    // Puts the view in the same shrunken pose that activity_in leaves, so the
                    // scale-up starts from there.
                    inView.setScaleX(0.9f);
                    inView.setScaleY(0.85f);
                    inView.setTranslationY(viewHeight * 0.15f);
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    // When inView exists this replaces the slide-out animator, so the caller's
                    // listener follows the longer scale-up.
                    animator = inView.animate().setDuration(duration).scaleX(1).scaleY(1).translationY(0).setInterpolator(new DecelerateInterpolator());
                }
                break;
            }

            // Because of the 0.2 floor this fades from 0.2 to 1, and mainView goes to
            // clearParentView at once rather than at the end.
            case "fade_in":
                animator = getFadeAnimator(view, 0f, 1f, duration);
                LayoutManager.clearParentView(mainView);
                break;

            case "fade_out":
                // Ends at alpha 0.2, not 0, because of the floor in getFadeAnimator.
                animator = getFadeAnimator(view, 1f, 0f, duration);
                break;

            // Grows out of the last touch point, measured from the frame centre: a last x of 100
            // on a 1080-wide frame gives a start translationX of 100 - 540 = -440.
            case "zoom_in":
                view.setScaleX(0f);
                view.setScaleY(0f);
                view.setTranslationX((layoutManager.getLastXPos() - (layoutManager.mainFrame.getWidth() / 2)));
                view.setTranslationY((layoutManager.getLastYPos() - (layoutManager.mainFrame.getHeight() / 2)));
                view.setAlpha(0.2f);
                animator = view.animate().setDuration(duration).scaleX(1).scaleY(1).translationX(0).translationY(0).alpha(1);
                break;

            case "zoom_out":
                view.setScaleX(1f);
                view.setScaleY(1f);
                // Translation is left as it is; only scale and alpha change, with alpha stopping
                // at 0.2.
                animator = view.animate().setDuration(duration).scaleX(0).scaleY(0).alpha(0.2f);
                break;

            // The view slides off toward the given side, for example "top" moves it from 0 to
            // -viewHeight.
            case "uncover":
                switch (direction) {
                    case "top":
                        animator = getTranslateAnimator(view, xOffset, yOffset, xOffset, -viewHeight, duration);
                        break;
                    case "bottom":
                        animator = getTranslateAnimator(view, xOffset, yOffset, xOffset, viewHeight, duration);
                        break;
                    case "left":
                        animator = getTranslateAnimator(view, xOffset, yOffset, -viewWidth, yOffset, duration);
                        break;
                    case "right":
                        animator = getTranslateAnimator(view, xOffset, yOffset, viewWidth, yOffset, duration);
                        break;
                    default:
                        animator = null;
                        break;
                }
                break;
            // mainView slides away first; the case then falls through to "cover", which replaces
            // animator with the one for view whenever the direction is known, so the listener goes
            // on view's animator and mainView's runs without one.
            case "push":
                if (mainView != null) {
                    if (isBack) {
                        switch (direction) {
                            case "top":
                                animator = getTranslateAnimator(mainView, xOffset, viewHeight, xOffset, yOffset, duration);
                                break;
                            case "bottom":
                                animator = getTranslateAnimator(mainView, xOffset, -viewHeight, xOffset, yOffset, duration);
                                break;
                            case "left":
                                animator = getTranslateAnimator(mainView, viewWidth, yOffset, xOffset, yOffset, duration);
                                break;
                            case "right":
                                animator = getTranslateAnimator(mainView, -viewWidth, yOffset, xOffset, yOffset, duration);
                                break;
                            default:
                                animator = null;
                                break;
                        }
                    } else {
                        switch (direction) {
                            case "top":
                                animator = getTranslateAnimator(mainView, xOffset, yOffset, xOffset, -viewHeight, duration);
                                break;
                            case "bottom":
                                animator = getTranslateAnimator(mainView, xOffset, yOffset, xOffset, viewHeight, duration);
                                break;
                            case "left":
                                animator = getTranslateAnimator(mainView, xOffset, yOffset, -viewWidth, yOffset, duration);
                                break;
                            case "right":
                                animator = getTranslateAnimator(mainView, xOffset, yOffset, viewWidth, yOffset, duration);
                                break;
                            default:
                                animator = null;
                                break;
                        }
                    }
                } else {
                    animator = null;
                }
                // falls through: the animated view itself moves as with "cover"
            case "cover":
                if (isBack) {
                    switch (direction) {
                        case "top":
                            animator = getTranslateAnimator(view, xOffset, yOffset, xOffset, -viewHeight, duration);
                            break;
                        case "bottom":
                            animator = getTranslateAnimator(view, xOffset, yOffset, xOffset, viewHeight, duration);
                            break;
                        case "left":
                            animator = getTranslateAnimator(view, xOffset, yOffset, -viewWidth, yOffset, duration);
                            break;
                        case "right":
                            animator = getTranslateAnimator(view, xOffset, yOffset, viewWidth, yOffset, duration);
                            break;
                        // An unknown direction keeps whatever animator push set, which is null as
                        // well, so the listener is not attached.
                        default:
                            break;
                    }
                } else {
                    switch (direction) {
                        case "top":
                            animator = getTranslateAnimator(view, xOffset, viewHeight, xOffset, yOffset, duration);
                            break;
                        case "bottom":
                            animator = getTranslateAnimator(view, xOffset, -viewHeight, xOffset, yOffset, duration);
                            break;
                        case "left":
                            animator = getTranslateAnimator(view, viewWidth, yOffset, xOffset, yOffset, duration);
                            break;
                        case "right":
                            animator = getTranslateAnimator(view, -viewWidth, yOffset, xOffset, yOffset, duration);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "none":
            default:
                animator = null;
                break;
        }

        // Only the returned animator gets the listener; any other view moved above finishes with
        // no callback.
        if (animatorListener != null && animator != null) {
            animator.setListener(animatorListener);
        }
        return animator;
    }

    /**
     * Plays the modal view's entrance; the listener clears the animating flag and notifies the
     * LayoutAnimatorListener. With no animation nothing calls back, so content is hidden right
     * away if hideContent is set.
     */
    public void animateModalView(JSONObject transition) {
        if (transition == null) return;

        Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                layoutManager.animating = false;
                finishAnimation();
            }
        };
        boolean animatorNotNull = getAnimator(layoutManager.modalView, null, transition, listener, false) != null;

        if (!animatorNotNull && layoutManager.hideContent) {
            layoutManager.hideContent();
        }
        modalCancelled = false;
    }

    /**
     * Does nothing when no listener was given.
     */
    private void finishAnimation() {
        if (layoutAnimatorListener != null) {
            layoutAnimatorListener.onAnimationEnd();
        }
    }

    /**
     * Any running animation on either view is cancelled first so its motion stops before the new
     * offsets are set; cancel() also runs that earlier animation's end listener.
     */
    public void animateTransition(JSONObject transition, final View view, final View mainView, final boolean isBack) {
        view.animate().cancel();
        if (mainView != null) {
            mainView.animate().cancel();
        }
        // Hands the leaving view to clearParentView (view when going back, mainView when going
        // forward), undoes any scale or offset on the container, makes content the main view and
        // sets the background back to white.
        Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutManager.animating = false;
                if (layoutManager.clearAds) {
                    layoutManager.clearDockableViews();
                    layoutManager.clearAds = false;
                }
                if (isBack) {
                    LayoutManager.clearParentView(view);
                } else {
                    LayoutManager.clearParentView(mainView);
                }
                resetView(layoutManager.contentContainer);
                layoutManager.setMainView(layoutManager.content);
                layoutManager.contentContainer.setBackgroundColor(Color.WHITE);
                finishAnimation();
            }
        };
        ViewPropertyAnimator animator = getAnimator(view, mainView, transition, listener, isBack);
        // The flag is true only while an animator runs; with null nothing calls the listener, so
        // none of its cleanup happens.
        layoutManager.animating = animator != null;
    }

    /**
     * The start alpha is applied at once and the end alpha is animated, with both raised to at
     * least 0.2.
     */
    public static ViewPropertyAnimator getFadeAnimator(View view, float startAlpha, float endAlpha, long duration) {
        float _startAlpha = Math.max(0.2f, startAlpha);
        float _endAlpha = Math.max(0.2f, endAlpha);
        view.setAlpha(_startAlpha);
        ViewPropertyAnimator animator = view.animate().alpha(_endAlpha).setDuration(duration);
        return animator;
    }

    /**
     * Offsets are in pixels. Only one axis is animated: X when its values differ, otherwise Y. If
     * both differ, Y stays at fromYVal.
     */
    public static ViewPropertyAnimator getTranslateAnimator(View view, int fromXVal, int fromYVal, int toXVal, int toYVal, long duration) {
        view.setTranslationX(fromXVal);
        view.setTranslationY(fromYVal);
        ViewPropertyAnimator animator = view.animate();
        if (fromXVal != toXVal) {
            animator.translationX(toXVal);
        } else if (fromYVal != toYVal) {
            animator.translationY(toYVal);
        }
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Fades the modal content from 0.2 to full opacity. On phones, once the fade ends, a touch
     * listener that returns true takes every touch on the content so none reach views behind it.
     */
    public void startModalTransition() {
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (!Utils.isTablet()) {
                    layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
        };

        ViewPropertyAnimator animator = getFadeAnimator(layoutManager.modalContent, 0.2f, 1f, ANIMATION_DURATION);
        animator.setListener(listenerAdapter);
    }

    /**
     * While the modal view animates away, its content fades to 0.2 over the same time. The end
     * listener resets the view for reuse and clears the modal unless the removal was cancelled.
     */
    public void removeModal(JSONObject options) {
        // Remove with appropriate animation and then clear view
        final View modalView = layoutManager.modalView;
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The reset runs even when the removal was cancelled, so the view is never left
                // faded or moved.
                modalView.setAlpha(1f);
                modalView.setTranslationX(0);
                modalView.setTranslationY(0);
                if (modalCancelled) { // Cancelled.
                    return;
                }
                layoutManager.clearModal();
            }
        };
        modalAnimator = modalView != null ? getAnimator(modalView, null, options, animatorListenerAdapter, false) : null;
        if (modalAnimator != null) {
            layoutManager.modalContent.animate().alpha(0.2f).setDuration(options.optInt("time", ANIMATION_DURATION));
            layoutManager.removingModal = true;
        } else {
            // With no modal view or no animation there is no end callback, so it is cleared at once.
            layoutManager.clearModal();
        }
    }

    /**
     * The flag is set before cancel() because cancel fires the end listener straight away, and
     * that listener reads the flag.
     */
    public void cancelModalTransition() {
        if (modalAnimator != null) {
            modalCancelled = true;
            modalAnimator.cancel();
        }
    }

    /**
     * Slides the overlay down from one of its own heights above into place, using the legacy
     * Animation API.
     */
    public void animateOverlay(View overlay) {
        Animation anim = getTranslateAnimation(0, 0, -1, 0f);
        overlay.startAnimation(anim);
    }

    /**
     * Sets the identity transform (alpha 1, no translation, scale 1), writing only the properties
     * that differ; a null view is ignored.
     */
    public void resetView(View view) {
        if (view == null) return;
        if (view.getAlpha() < 1) {
            view.setAlpha(1f);
        }
        if (view.getTranslationX() != 0) {
            view.setTranslationX(0);
        }
        if (view.getTranslationY() != 0) {
            view.setTranslationY(0);
        }
        if (view.getScaleX() != 1) {
            view.setScaleX(1);
        }
        if (view.getScaleY() != 1) {
            view.setScaleY(1);
        }
    }

    /**
     * Empty AnimationListener, so a subclass overrides only the callbacks it needs.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Called through finishAnimation when a transition or modal entrance animation ends.
     */
    public interface LayoutAnimatorListener {
        void onAnimationEnd();
    }
}
