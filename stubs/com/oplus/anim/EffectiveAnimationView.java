// Stand-in for the vendor animation library's com.oplus.anim.EffectiveAnimationView (outside code
// that can't be had; it plays JSON vector animations). This plain ImageView keeps the asset name and
// whether it is playing, and draws nothing of the animation. s/y/l/A are the library's shortened
// names that the callers use: isAnimating, playAnimation, cancelAnimation and pauseAnimation.
package com.oplus.anim;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EffectiveAnimationView extends ImageView {
    private String animationAsset;
    private boolean animating;

    public EffectiveAnimationView(Context context) {
        super(context);
    }

    public EffectiveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectiveAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Selects the animation file under assets/; a running animation stops. */
    public void setAnimation(String assetName) {
        animationAsset = assetName;
        animating = false;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void playAnimation() {
        animating = animationAsset != null;
    }

    public void cancelAnimation() {
        animating = false;
    }

    public void pauseAnimation() {
        animating = false;
    }

    public boolean s() {
        return isAnimating();
    }

    public void y() {
        playAnimation();
    }

    public void l() {
        cancelAnimation();
    }

    public void A() {
        pauseAnimation();
    }
}
