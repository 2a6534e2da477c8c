package app.shell;

import android.animation.ValueAnimator;

/**
 * Kind 0 drives the fade and any other kind drives the shimmer. The animator must yield Float
 * values, or the cast throws.
 */
public final class SplashAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final SplashView splashView;

    public SplashAnimationUpdater(SplashView splashView, int kind) {
        this.kind = kind;
        this.splashView = splashView;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0: {
                Object animatedValue = valueAnimator.getAnimatedValue();
                float floatValue = ((Float) animatedValue).floatValue();
                SplashView splashView = this.splashView;
                splashView.fadeProgress = floatValue;
                // invalidate() schedules onDraw, which reads the new progress.
                splashView.invalidate();
                return;
            }
            default: {
                Object animatedValue = valueAnimator.getAnimatedValue();
                float floatValue = ((Float) animatedValue).floatValue();
                SplashView splashView = this.splashView;
                splashView.shimmerProgress = floatValue;
                splashView.invalidate();
                return;
            }
        }
    }
}
