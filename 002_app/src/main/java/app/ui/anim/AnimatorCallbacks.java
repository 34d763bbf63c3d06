/*
 * Serves as one AnimatorListenerAdapter for several animation owners. kind picks the type that
 * target is cast to, and each callback either clears that owner's stored animation fields or calls
 * into it. The framework calls onAnimationEnd after onAnimationCancel, so the cancel branches run
 * in addition to the end branches, not instead of them. Kinds with no start or cancel work fall
 * through to the adapter's empty defaults.
 */
package app.ui.anim;

import animation.AnimatorSetCompat;

import fab.FabController;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.transformation.ExpandableTransformationBehavior;

import org.maplibre.android.location.C_2;
import org.maplibre.android.maps.i_2;
import org.maplibre.android.maps.n_2;

/**
 * kind 값에 따라 target 의 애니메이션 상태를 갱신하는 AnimatorListenerAdapter.
 */
public final class AnimatorCallbacks extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public AnimatorCallbacks(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 0:
                ((HideBottomViewOnScrollBehavior) target).c = null;
                return;
            case 1:
                FabController fabController = (FabController) target;
                // This returns the controller to state 0 and drops the animator that
                // onAnimationStart stored under state 2.
                fabController.animState = 0;
                fabController.currentAnimator = null;
                return;
            case 2:
                AnimatorSetCompat animatorSet = (AnimatorSetCompat) target;
                // The reference is cleared only when the finished animator is still the stored
                // one, so a newer animator started in the meantime keeps its reference.
                if ((ValueAnimator) animatorSet.runningAnimator == animation) {
                    animatorSet.runningAnimator = null;
                }
                return;
            case 3:
                ((ExpandableTransformationBehavior) target).b = null;
                return;
            case 4:
                ActionBarOverlayLayout overlayLayout = (ActionBarOverlayLayout) target;
                // The same reset also runs on cancel. Since end follows cancel, the fields are
                // simply cleared twice.
                overlayLayout.z = null;
                overlayLayout.m = false;
                return;
            case 5:
                C_2 locationAnimator = (C_2) target;
                if (!locationAnimator.i) {
                    locationAnimator.d.a(locationAnimator.f);
                }
                return;
            case 6:
                ((n_2) target).c();
                return;
            // Any kind not matched above, including 7, casts target to i_2.
            default:
                ((i_2) target).f.c();
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (kind) {
            case 1:
                FabController fabController = (FabController) target;
                fabController.view.setInternalVisibility(0, false);
                // State 2 and the running animator are recorded at start so that the end callback
                // can reset them.
                fabController.animState = 2;
                fabController.currentAnimator = animation;
                return;
            case 6:
                n_2 cameraTarget = (n_2) target;
                cameraTarget.a.c();
                cameraTarget.e.d(1);
                return;
            case 7:
                // Kinds 6 and 7 make the same two calls, and kind 7 reaches them through target.f.
                i_2 map = (i_2) target;
                map.f.a.c();
                map.f.e.d(1);
                return;
            default:
                super.onAnimationStart(animation);
                return;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (kind) {
            case 4:
                ActionBarOverlayLayout overlayLayout = (ActionBarOverlayLayout) target;
                overlayLayout.z = null;
                overlayLayout.m = false;
                return;
            case 6:
                ((n_2) target).a.c();
                return;
            case 7:
                i_2 map = (i_2) target;
                map.f.a.c();
                return;
            default:
                super.onAnimationCancel(animation);
                return;
        }
    }
}
