package com.ralnotor.troposphere.core;

import android.view.View;
import android.view.ViewGroup;

/**
 * Slides a new page in over the old one as the transition type says, then removes the old page
 * and tells its listener.
 */
public class LayoutAnimator {
    private static final long DURATION = 250;

    public interface LayoutAnimatorListener {
        void onAnimationEnd();
    }

    private final LayoutAnimatorListener listener;
    private boolean animating;

    public LayoutAnimator(LayoutAnimatorListener listener) {
        this.listener = listener;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * "back" and "layer_down" come in from the left, "modal" from the bottom, "none" at once,
     * any other type from the right. oldPage may be null; it is removed at the end.
     */
    public void animate(final View oldPage, View newPage, String type, final Runnable onEnd) {
        animating = true;
        ViewGroup parent = (ViewGroup) newPage.getParent();
        float width = parent.getWidth();
        float height = parent.getHeight();
        long duration = DURATION;
        if ("none".equals(type)) {
            duration = 0;
        } else if ("modal".equals(type)) {
            newPage.setTranslationY(height);
        } else if ("back".equals(type) || "layer_down".equals(type)) {
            newPage.setTranslationX(-width);
        } else {
            newPage.setTranslationX(width);
        }
        newPage.animate().translationX(0).translationY(0).setDuration(duration).withEndAction(() -> {
            if (oldPage != null) {
                LayoutManager.clearParentView(oldPage);
            }
            animating = false;
            if (onEnd != null) {
                onEnd.run();
            }
            listener.onAnimationEnd();
        });
    }
}
