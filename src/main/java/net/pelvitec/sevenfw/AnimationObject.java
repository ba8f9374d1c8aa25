/*
 * Pairs a loaded view animation with a mode, so the listener's end handling can read which mode
 * the animation had.
 */
package net.pelvitec.sevenfw;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * An animation of the root web view together with what its end means: shown, dismissed or
 * stopped.
 */
public class AnimationObject {

    public enum AnimationMode {
        SHOW_START,
        DIS_START,
        STOP
    }

    private Animation animation;
    private AnimationMode mode;

    /**
     * The mode is set before loading. An unknown animRes throws Resources.NotFoundException from
     * AnimationUtils, and the previous animation stays in place.
     */
    public void loadAnimation(Context context, int animRes, AnimationMode mode, Animation.AnimationListener listener) {
        this.mode = mode;
        animation = AnimationUtils.loadAnimation(context, animRes);
        animation.setAnimationListener(listener);
    }

    public Animation getAnimation() {
        return animation;
    }

    public AnimationMode getMode() {
        return mode;
    }
}
