/*
 * Delays autocomplete filtering until typing pauses. Each filter request cancels the pending one
 * and reposts itself to a main-thread Handler, which runs the real filter after the delay (550 ms
 * by default). Optional progress and clear views swap while a search runs. A toast reports an
 * empty result using the last query text.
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

public class DelayAutoCompleteTextView extends AutoCompleteTextView {
        private static final int MESSAGE_TEXT_CHANGED = 100;
        private static final int DEFAULT_AUTOCOMPLETE_DELAY = 550;

        private Boolean isSearching;
        private ProgressBar mLoadingIndicator;
        private ImageView mClearButton;
        private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
        private Context context;
        private String text;
                
        public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
                super(context, attrs);
                this.context = context;
        }
        
        public String getQuery(){
                return this.text;
        }
        
        public void setLoadingIndicator(ProgressBar progressBar) {
                mLoadingIndicator = progressBar;
        }
        
        public void setClearBtn(ImageView clear_btn){
                mClearButton = clear_btn;
        }

        public void setAutoCompleteDelay(int autoCompleteDelay) {
                mAutoCompleteDelay = autoCompleteDelay;
        }

        public void stopSearching(){
                mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        }
        
        @Override
        protected void performFiltering(CharSequence text, int keyCode) {
                // Set the clear button whenever the loading indicator is set, because this branch
                // and onFilterComplete switch both when the indicator is non-null.
                if (mLoadingIndicator != null) {
                        mClearButton.setVisibility(View.GONE);
                        mLoadingIndicator.setVisibility(View.VISIBLE);
                }
                mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
                this.text = text.toString();
                // Example: typing "ab" then "abc" 300 ms apart leaves only the "abc" message,
                // which is filtered 550 ms after the last key.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
        }

        public void search(CharSequence text){
                mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
                this.text = text.toString();
                // A zero delay still goes through the handler, so the filter runs on a later
                // main-loop pass and replaces any typed search still waiting.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), 0);
        }
        
        @Override
        public void onFilterComplete(int count) {
                if (mLoadingIndicator != null) {
                        mLoadingIndicator.setVisibility(View.GONE);
                        mClearButton.setVisibility(View.VISIBLE);
                }
                if(count == 0){
                       Toast.makeText(context, context.getResources().getString(R.string.map_geo_results_not_found, this.text), Toast.LENGTH_SHORT).show();
                }
                super.onFilterComplete(count);
        }

        private final Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        // obtainMessage(what, obj) leaves arg1 at 0, so the parent always receives
                        // keyCode 0 here.
                        DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
                }
                
        };
}
