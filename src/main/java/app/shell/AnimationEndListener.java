package app.shell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final Function0<Unit> action;

    public AnimationEndListener(Function0<Unit> action) {
        this.action = action;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        this.action.invoke();
    }
}
