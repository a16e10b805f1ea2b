package com.ralnotor.troposphere.utils;

import android.view.View;

/**
 * Alpha fades of a view.
 */
public final class AnimUtils {

    /** Told when a fade has ended. */
    public interface AnimationCallback {
        void onAnimationEnd();
    }

    private AnimUtils() {
    }

    /**
     * Makes the view visible and fades it from transparent to opaque after delay ms.
     * The callback may be null.
     */
    public static void fadeIn(View view, long duration, long delay, final AnimationCallback callback) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate()
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .withEndAction(() -> {
                    if (callback != null) {
                        callback.onAnimationEnd();
                    }
                });
    }

    /**
     * Fades the view out, then hides it (GONE, alpha back to 1). The callback may be null.
     */
    public static void fadeOut(final View view, long duration, final AnimationCallback callback) {
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(0)
                .withEndAction(() -> {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                    if (callback != null) {
                        callback.onAnimationEnd();
                    }
                });
    }
}
