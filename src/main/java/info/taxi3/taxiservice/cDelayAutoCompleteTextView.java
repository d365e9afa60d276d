/*
 * Auto-complete field that holds back filtering until typing pauses: each text change cancels the
 * pending filter request and schedules a new one after the delay, so only the last change within
 * the window reaches the filter. While a request is pending, the progress indicator, if one was
 * set, is shown and the clear button hidden, and when filtering finishes they swap back. The
 * indicator and buttons are supplied by setters after construction.
 */
package info.taxi3.taxiservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class cDelayAutoCompleteTextView extends AutoCompleteTextView {
    // Milliseconds to wait for input before making a request
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

    private ProgressBar mLoadingIndicator;
    private ImageButton mFavoriteButton;
    private ImageButton mClearButton;
    /**
     * Delay in milliseconds. With the default 750, typing four characters 200 ms apart sends a
     * single filter request 750 ms after the last one.
     */
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private boolean mNeedShowFavoriteButton=true;
    private boolean mNeedShowClearButton=true;


    public cDelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    public void setFavoriteButton(ImageButton favoriteButton){
        mFavoriteButton=favoriteButton;
    }
    public void setClearButton(ImageButton clearButton){
        mClearButton=clearButton;
    }
    public  void  setNeedShowFavoriteButton(boolean fvb){
        mNeedShowFavoriteButton=fvb;
    }
    public  void  setNeedShowClearButton(boolean clb){
        mNeedShowClearButton=clb;
    }
    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
            mClearButton.setVisibility(View.GONE);
        }
        // Removing the queued message first is what restarts the wait on each keystroke.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
            if (mNeedShowClearButton) {
                mClearButton.setVisibility(View.VISIBLE);
            }
        }
        super.onFilterComplete(count);
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Calls the base class filtering directly, skipping this class's override so the delay
            // is not applied a second time.
            cDelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };
}
