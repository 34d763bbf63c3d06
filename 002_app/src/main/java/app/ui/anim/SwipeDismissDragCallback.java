/*
 * Drives horizontal swipe-to-dismiss drags for a SwipeDismissBehavior. Capture is allowed for one
 * pointer at a time, the horizontal position is clamped to a range of one view width around the
 * captured start, and vertical movement is locked. While the view moves, its alpha fades with
 * distance. On release it settles either back at the start or one full width to the side, and when
 * settling starts, a TaskRunner is posted for the next animation frame.
 */
package app.ui.anim;

import compat.CallbackBase;

import viewcompat.ViewCompatHelper;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

/**
 * SwipeDismissBehavior 용 드래그 콜백: 가로 스와이프 위치에 따라 알파를 조정하고,
 * 놓았을 때 원래 위치 또는 화면 밖으로 정착시킨다.
 */
public final class SwipeDismissDragCallback extends CallbackBase {

    public final SwipeDismissBehavior swipeBehavior;
    /**
     * A value of -1 means no pointer holds the view. tryCaptureView requires it, and
     * onViewReleased restores it.
     */
    public int activePointerId;
    /**
     * This is the left edge at capture time, and every clamp, fade and settle position is measured
     * from it.
     */
    public int originalLeft;

    public SwipeDismissDragCallback(SwipeDismissBehavior swipeBehavior) {
        super(0);
        this.swipeBehavior = swipeBehavior;
        this.activePointerId = -1;
    }

    @Override
    public final int getViewHorizontalDragRange(View child) {
        return child.getWidth();
    }

    @Override
    public final void onViewCaptured(View capturedChild, int activePointerId2) {
        this.activePointerId = activePointerId2;
        this.originalLeft = capturedChild.getLeft();
        ViewParent parent = capturedChild.getParent();
        // The parent is told to stop intercepting touches, so a scrolling ancestor cannot take
        // over the drag.
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public final void onViewDragStateChanged(int state) {
    }

    @Override
    public final void onViewPositionChanged(View child, int left, int top) {
        // Alpha stays 1 up to originalLeft plus width times d, reaches 0 at originalLeft plus
        // width times e, and is linear in between. For example, with originalLeft 0, width 200, d
        // 0.1 and e 0.6, the fade runs from 20 to 120, so left 70 gives 1 - 50/100 = 0.5.
        int dismissLeft = this.originalLeft;
        float fullSwipeDistance = child.getWidth() * this.swipeBehavior.d;
        int dismissRight = this.originalLeft;
        float fadeOutSwipeDistance = child.getWidth() * this.swipeBehavior.e;
        float startAlphaSwipeDistance = dismissLeft + fullSwipeDistance;
        float endAlphaSwipeDistance = dismissRight + fadeOutSwipeDistance;
        if (left <= startAlphaSwipeDistance) {
            child.setAlpha(1.0f);
        } else if (left >= endAlphaSwipeDistance) {
            child.setAlpha(0.0f);
        } else {
            child.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((((float) left) - startAlphaSwipeDistance) / (endAlphaSwipeDistance - startAlphaSwipeDistance))), 1.0f));
        }
    }

    @Override
    public final void onViewReleased(View child, float xvel, float yvel) {
        boolean swipedOut;
        int targetLeft;
        this.activePointerId = -1;
        int childWidth = child.getWidth();
        boolean dismiss = false;
        // A fling decides by direction alone. When c is 2, any fling dismisses. When c is 0, a
        // rightward fling dismisses in LTR and a leftward one in RTL. When c is 1, the opposite
        // holds. Any other c never dismisses on a fling.
        if (xvel != 0.0f) {
            WeakHashMap weakHashMap = ViewCompatHelper.viewRegistry;
            boolean isRtl = child.getLayoutDirection() == 1;
            int i = this.swipeBehavior.c;
            if (i == 2) {
                dismiss = true;
            } else if (i != 0) {
                if (i == 1 && (isRtl ? xvel > 0.0f : xvel < 0.0f)) {
                    dismiss = true;
                }
            } else if (isRtl ? xvel < 0.0f : xvel > 0.0f) {
                dismiss = true;
            }
            if (dismiss) {
                dismiss = true;
                swipedOut = true;
            } else {
                swipedOut = false;
            }
        } else {
            // Without a fling, the view goes out once it has moved at least half its width,
            // rounded. A width of 200 needs 100 pixels in either direction.
            int left = child.getLeft();
            int targetLeftCandidate = this.originalLeft;
            swipedOut = Math.abs(left - targetLeftCandidate) >= Math.round(((float) child.getWidth()) * 0.5f);
        }
        if (swipedOut) {
            // The off-screen target is one full width past originalLeft, on the side the view
            // currently lies.
            targetLeft = child.getLeft() < this.originalLeft ? this.originalLeft - childWidth : this.originalLeft + childWidth;
        } else {
            targetLeft = this.originalLeft;
        }
        // The settle step is posted only when swipeBehavior.a.o returns true for the target, and
        // swipedOut is passed along with it.
        if (this.swipeBehavior.a.o(targetLeft, child.getTop())) {
            TaskRunner taskRunner = new TaskRunner(this.swipeBehavior, child, swipedOut);
            WeakHashMap weakHashMap2 = ViewCompatHelper.viewRegistry;
            child.postOnAnimation(taskRunner);
        }
    }

    @Override
    public final int clampViewPositionHorizontal(View child, int left) {
        int min;
        int max;
        WeakHashMap weakHashMap = ViewCompatHelper.viewRegistry;
        boolean isRtl = child.getLayoutDirection() == 1;
        int i = this.swipeBehavior.c;
        // When c is 0 or 1, the range covers one width on one side of originalLeft, mirrored in
        // RTL. Any other c allows one width on both sides. For example, LTR with c 0, originalLeft
        // 10 and width 100 gives 10 to 110.
        if (i == 0) {
            if (isRtl) {
                min = this.originalLeft - child.getWidth();
                max = this.originalLeft;
            } else {
                min = this.originalLeft;
                max = child.getWidth() + this.originalLeft;
            }
        } else if (i != 1) {
            min = this.originalLeft - child.getWidth();
            max = this.originalLeft + child.getWidth();
        } else if (isRtl) {
            min = this.originalLeft;
            max = child.getWidth() + this.originalLeft;
        } else {
            min = this.originalLeft - child.getWidth();
            max = this.originalLeft;
        }
        return Math.min(Math.max(min, left), max);
    }

    @Override
    public final int clampViewPositionVertical(View child, int top) {
        // Returning the current top keeps the view from moving vertically.
        return child.getTop();
    }

    @Override
    public final boolean tryCaptureView(View child, int pointerId) {
        // A second pointer cannot capture the view while one is active, and the remaining check is
        // left to swipeBehavior.s.
        return this.activePointerId == -1 && this.swipeBehavior.s(child);
    }
}
