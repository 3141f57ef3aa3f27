/*
 * Tracks one touch at a time on a ListView, deciding from raw-coordinate drag distance and
 * velocity whether the touched row is being swiped sideways, moving and fading it with the finger,
 * and on release either sliding it off or snapping it back. Each slid-off row then has its height
 * animated down in performDismiss. A shared count of running dismiss animations makes the callback
 * wait until every row swiped in quick succession is done, so onDismiss gets them all in one call.
 * resetTouch clears the per-touch state after each up or cancel, and the scroll listener's flag
 * blocks new swipes during a touch scroll.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe a ListView row sideways to dismiss it. A row is dismissed when it is dragged
 * past half the list's width or flung sideways; it slides out, its height shrinks, and then
 * DismissCallbacks.onDismiss gets the adapter positions (header rows count), highest first.
 * The rows are put back as they were after onDismiss, so rows the callback keeps show again and
 * rows it removes are gone from the adapter. Set it as the list's OnTouchListener and its
 * makeScrollListener() as the list's OnScrollListener, which pauses swiping while the list
 * scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Positions come from ListView.getPositionForView, so they are adapter positions; canDismiss
     * is asked once per touch down, onDismiss once per batch of finished dismissals.
     */
    public interface DismissCallbacks {
        /** Whether the row at this adapter position may be swiped away. */
        boolean canDismiss(int position);

        /** The swiped rows' adapter positions, highest first. */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Pixels the finger must move sideways before the drag counts as a swipe; also the offset
     * taken off the row's translation.
     */
    private final int mySlop;
    /**
     * Sixteen times the system minimum, so a slow release below that speed does not count as a
     * fling and needs the half-width distance instead.
     */
    private final int myMinFlingVelocity;
    private final int myMaxFlingVelocity;
    /**
     * Length of every slide, snap-back and height shrink, in milliseconds.
     */
    private final long myAnimationTime;

    private final ListView myListView;
    private final DismissCallbacks myCallbacks;
    /**
     * Starts at 1 rather than 0 so the alpha and half-width arithmetic never divides by zero
     * before the list has been measured.
     */
    private int myViewWidth = 1;

    /**
     * Rows whose slide has ended, held until the last running dismissal finishes and onDismiss can
     * receive them together.
     */
    private final List<PendingDismissData> myPendingDismisses = new ArrayList<PendingDismissData>();
    /**
     * Dismissals started but not yet fully shrunk: raised on release, lowered when a row's height
     * animation ends.
     */
    private int myDismissAnimationRefCount = 0;
    private float myDownX;
    private float myDownY;
    private boolean mySwiping;
    /**
     * Signed slop, taken off the translation so the row starts moving from under the finger
     * instead of jumping by the slop distance.
     */
    private int mySwipingSlop;
    /**
     * Non-null only while a row that canDismiss allowed is being tracked; the cancel, up and move
     * cases use it to tell whether the touch is theirs.
     */
    private VelocityTracker myVelocityTracker;
    private int myDownPosition;
    private View myDownView;
    private boolean myPaused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mySlop = vc.getScaledTouchSlop();
        myMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        myMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        myAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        myListView = listView;
        myCallbacks = callbacks;
    }

    /**
     * A scroll listener that pauses swiping while the user scrolls the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses; a fling or idle state clears the flag, so
                // swiping works again once the finger has left the scrolling list.
                myPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The list's width is 0 until it is laid out, so this keeps rereading it while the stored
        // width is below 2.
        if (myViewWidth < 2) {
            myViewWidth = myListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (myPaused) {
                    return false;
                }
                // find the row under the finger
                Rect rect = new Rect();
                // List-relative coordinates match the children's hit rects; the deltas later use
                // raw coordinates instead.
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                myDownView = null;
                for (int i = 0; i < myListView.getChildCount(); i++) {
                    View child = myListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        myDownView = child;
                        break;
                    }
                }
                if (myDownView != null) {
                    myDownX = motionEvent.getRawX();
                    myDownY = motionEvent.getRawY();
                    myDownPosition = myListView.getPositionForView(myDownView);
                    // A touch outside every row, or on a row the callback refuses, leaves no
                    // tracker, so the rest of this touch is ignored.
                    if (myDownPosition != ListView.INVALID_POSITION && myCallbacks.canDismiss(myDownPosition)) {
                        myVelocityTracker = VelocityTracker.obtain();
                        myVelocityTracker.addMovement(motionEvent);
                    } else {
                        myDownView = null;
                    }
                }
                // the list handles the touch too (taps, scrolling)
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (myVelocityTracker == null) {
                    break;
                }
                // A row that had begun moving glides back; a row that never passed the slop was
                // never moved.
                if (myDownView != null && mySwiping) {
                    myDownView.animate().translationX(0).alpha(1).setDuration(myAnimationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (myVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - myDownX;
                myVelocityTracker.addMovement(motionEvent);
                // Velocities are in pixels per second.
                myVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = myVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(myVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance wins first: on a 1000 px list a 501 px drag dismisses at any speed
                // (myViewWidth / 2 is integer division).
                if (Math.abs(deltaX) > myViewWidth / 2 && mySwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (myMinFlingVelocity <= absVelocityX && absVelocityX <= myMaxFlingVelocity
                        && absVelocityY < absVelocityX && mySwiping) {
                    // a fling counts only in the direction the row was dragged
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // Rows under the finger that have no adapter position are never dismissed, only
                // snapped back.
                if (dismiss && myDownPosition != ListView.INVALID_POSITION) {
                    // Copies for the animation listener, because resetTouch clears the fields
                    // before the slide ends.
                    final View downView = myDownView;
                    final int downPosition = myDownPosition;
                    // Counted before the slide starts, so a row already shrinking cannot fire
                    // onDismiss while this one still slides.
                    ++myDismissAnimationRefCount;
                    myDownView.animate()
                            .translationX(dismissRight ? myViewWidth : -myViewWidth)
                            .alpha(0)
                            .setDuration(myAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (myDownView != null) {
                    // Too short and too slow: the row returns to its place and full opacity.
                    myDownView.animate().translationX(0).alpha(1).setDuration(myAnimationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (myVelocityTracker == null || myPaused) {
                    break;
                }
                myVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - myDownX;
                float deltaY = motionEvent.getRawY() - myDownY;
                // Swiping starts on a mostly sideways drag: with slop 16, dx 30 and dy 10
                // qualifies, dx 30 and dy 20 does not.
                if (Math.abs(deltaX) > mySlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mySwiping = true;
                    mySwipingSlop = deltaX > 0 ? mySlop : -mySlop;
                    // Keeps the list's parents from taking over the gesture now that it is a
                    // swipe.
                    myListView.requestDisallowInterceptTouchEvent(true);
                    // the list stops its own handling of this touch (no tap, no pressed row)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    myListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mySwiping) {
                    // Example: slop 16 and a rightward drag of 40 px give a translation of 24 px.
                    myDownView.setTranslationX(deltaX - mySwipingSlop);
                    // Fades linearly to nothing at half the width: on a 1000 px list a 250 px drag
                    // gives alpha 0.5.
                    myDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / myViewWidth)));
                    // Consuming the move keeps the list from also scrolling during the swipe.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void resetTouch() {
        if (myVelocityTracker != null) {
            myVelocityTracker.recycle();
        }
        myVelocityTracker = null;
        myDownX = 0;
        myDownY = 0;
        myDownView = null;
        // Put back so a later up without a fresh down cannot act on a stale position.
        myDownPosition = ListView.INVALID_POSITION;
        mySwiping = false;
    }

    private static class PendingDismissData implements Comparable<PendingDismissData> {
        final int position;
        final View view;
        // the row's own layout height (often WRAP_CONTENT), put back after onDismiss
        final int layoutHeight;

        PendingDismissData(int position, View view, int layoutHeight) {
            this.position = position;
            this.view = view;
            this.layoutHeight = layoutHeight;
        }

        @Override
        public int compareTo(PendingDismissData other) {
            // highest position first
            return other.position - position;
        }
    }

    /**
     * Shrinks the row to nothing; when the last pending row is done, calls onDismiss and then
     * puts every pending row back to its full height, place and opacity.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        // The same LayoutParams object is changed on every frame and set again so the list
        // relayouts.
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // Animates from the measured pixel height down to 1 pixel.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(myAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --myDismissAnimationRefCount;
                if (myDismissAnimationRefCount == 0) {
                    // Sorting by compareTo puts the highest position first: rows 3 and 7 give [7,
                    // 3].
                    Collections.sort(myPendingDismisses);
                    int[] dismissPositions = new int[myPendingDismisses.size()];
                    for (int i = 0; i < myPendingDismisses.size(); i++) {
                        dismissPositions[i] = myPendingDismisses.get(i).position;
                    }
                    myCallbacks.onDismiss(myListView, dismissPositions);

                    // Restored after onDismiss so that rows the adapter keeps, and views it
                    // reuses, show at full height, place and opacity.
                    for (PendingDismissData pendingDismiss : myPendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams pendingLp = pendingDismiss.view.getLayoutParams();
                        pendingLp.height = pendingDismiss.layoutHeight;
                        pendingDismiss.view.setLayoutParams(pendingLp);
                    }
                    // Cleared so the next batch starts empty.
                    myPendingDismisses.clear();
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // lp.height is read before the animator starts, so the stored value is the row's own
        // layout height (for example WRAP_CONTENT), not an animated pixel count.
        myPendingDismisses.add(new PendingDismissData(dismissPosition, dismissView, lp.height));
        animator.start();
    }
}
