/*
 * Watches touches on a ListView to find a sideways drag that starts on a row, and reports that
 * row's position to the callback once the drag passes a third of the list's width. ACTION_DOWN
 * records the start point and the row under it. ACTION_MOVE decides whether the gesture has become
 * a swipe, and if so cancels the list's own handling. ACTION_UP checks distance and direction,
 * then resets the state, as ACTION_CANCEL does. mDownX, mDownY, mDownPosition and mSwiping carry
 * one gesture between these calls.
 */
package info.taxi3.taxiservice;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

// Горизонтальный свайп по строке списка: сообщает позицию строки.
// swipeLeft / swipeRight - в какую сторону свайп учитывается.
public class SwipeListViewTouchListener implements View.OnTouchListener {

    /**
     * Both methods get a one-element array holding the position of the row where the finger went
     * down.
     */
    public interface OnSwipeCallback {
        void onSwipeLeft(ListView listView, int[] reverseSortedPositions);
        void onSwipeRight(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final OnSwipeCallback mCallback;
    private final boolean swipeLeft, swipeRight;
    /**
     * Distance in pixels the finger must travel before a move counts as a drag, as the system
     * scales it for screen density.
     */
    private final int mSlop;
    private float mDownX, mDownY;
    private int mDownPosition = ListView.INVALID_POSITION;
    private boolean mSwiping = false;

    public SwipeListViewTouchListener(ListView listView, OnSwipeCallback callback, boolean swipeLeft, boolean swipeRight) {
        this.mListView = listView;
        this.mCallback = callback;
        this.swipeLeft = swipeLeft;
        this.swipeRight = swipeRight;
        this.mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Computed for every action; on ACTION_DOWN it still uses the previous start point, and
        // that case does not read it.
        float deltaX = event.getRawX() - mDownX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // pointToPosition takes coordinates inside the touched view, while the start point
                // above is kept in raw screen coordinates for the later deltas.
                mDownPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                mSwiping = false;
                // Returning false lets the list still see the press, so taps and scrolling keep
                // working until a swipe is recognised.
                return false;

            case MotionEvent.ACTION_MOVE:
                // палец ушёл вбок: строку больше не нажимаем, список не прокручиваем
                if (!mSwiping && mDownPosition != ListView.INVALID_POSITION
                        && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    // The copy marked ACTION_CANCEL makes the list drop its pressed row and
                    // scrolling for this gesture; the copy comes from the pool, so it is recycled
                    // right after.
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                // Once swiping, moves are consumed and the list stops reacting; before that, every
                // move passes through to it.
                return mSwiping;

            case MotionEvent.ACTION_UP:
                boolean wasSwiping = mSwiping;
                // свайп засчитан, если пройдена треть ширины списка
                if (mSwiping && Math.abs(deltaX) > mListView.getWidth() / 3) {
                    int[] positions = new int[]{mDownPosition};
                    // A direction not enabled in the constructor is dropped silently; deltaX
                    // cannot be 0 here, because it has to exceed the threshold.
                    if (deltaX < 0 && swipeLeft)
                        mCallback.onSwipeLeft(mListView, positions);
                    if (deltaX > 0 && swipeRight)
                        mCallback.onSwipeRight(mListView, positions);
                }
                mSwiping = false;
                mDownPosition = ListView.INVALID_POSITION;
                // Returns the value saved before the reset, so the up event that ends a swipe is
                // consumed and not passed to the list.
                return wasSwiping;

            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                mDownPosition = ListView.INVALID_POSITION;
                return false;
        }
        return false;
    }
}
