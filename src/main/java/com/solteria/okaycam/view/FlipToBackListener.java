/*
 * Animator listener that, when a flip animation ends, shows the back icon and hides the center
 * icon on its GuideFrameView.
 */
package com.solteria.okaycam.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class FlipToBackListener extends AnimatorListenerAdapter {
    public final GuideFrameView frameView;

    public FlipToBackListener(GuideFrameView frameView) {
        this.frameView = frameView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        frameView.showBackIcon(true);
        frameView.showCenterIcon(false);
    }
}
