/*
 * Runnable that starts a stored animation on a view it holds only through a weak reference, so a
 * queued run does not keep the view reachable.
 */
package com.mivorio.dev137436.app264701;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;

    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        Animation animation = this.animation;
        // The run is skipped when the view has been collected, no animation was given, or the view
        // is GONE. An INVISIBLE view still gets the animation.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
