/*
 * Debounces autocomplete searches. Each edit cancels the pending message and posts a new one
 * delayed by mAutoCompleteDelay (550 ms by default). The Handler then runs the superclass's
 * filtering, which drives the adapter's Filter. search posts with no delay, and stopSearching
 * drops any pending message. When a loading indicator is set, it and the clear button swap
 * visibility around each run, and a toast naming the text appears when nothing matched.
 */
package com.selrilio.feedfinder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

public class FoursquareAutoCompleteTextView extends AutoCompleteTextView {

	private Context context;
    private ImageView mClearButton;
    private ProgressBar mLoadingIndicator;
    private Boolean isSearching;
    private String text;
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 550;
    /**
     * obtainMessage(what, obj) leaves arg1 at 0, so the superclass always receives keyCode 0.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FoursquareAutoCompleteTextView.super.performFiltering((CharSequence)msg.obj, msg.arg1);
        }
    };
    
    public FoursquareAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public String getQuery() {
    	return text;
    }
    
    
    public void setLoadingIndicator(ProgressBar pb) {
    	mLoadingIndicator = pb;
    }
    
    public void setClearBtn(ImageView clear_btn) {
    	mClearButton = clear_btn;
    }
    
    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }
    
    public void stopSearching() {
    	mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
    }

    
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Only the indicator is checked, so setClearBtn must be called whenever
        // setLoadingIndicator is.
        if (mLoadingIndicator != null) {
        	mClearButton.setVisibility(View.GONE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        
        // Dropping the pending message means only the last text typed within the delay is
        // searched: "caf" then "cafe" within 550 ms runs one search for "cafe".
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        // Kept for getQuery and for the not-found toast.
        this.text = text.toString();
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                mAutoCompleteDelay);
    }
    
    public void search(CharSequence text) {
    	mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
    	this.text = text.toString();
        // Even with zero delay the search runs through the Handler, after the current message
        // finishes.
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                0);
    }
    
    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        	mClearButton.setVisibility(View.VISIBLE);
        }
        
        // Tell the user when nothing was found
        if (count == 0) {
        	Toast toast = Toast.makeText(context, context.getResources().getString(R.string.map_geo_results_not_found, text), Toast.LENGTH_SHORT);
        	toast.show();
        }
        // The superclass call still runs on zero results so the dropdown updates.
        super.onFilterComplete(count);
    }
}
