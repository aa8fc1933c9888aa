/*
 * Crossfades between two views in two phases, one after the other: the first view fades out and is
 * set to GONE, and only then does the second fade in. Each phase lasts the given duration, so 300
 * ms takes about 600 ms in all.
 */
package com.selrilio.feedfinder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class Crossfader {

        private View mView1;
        private View mView2;

        private int mDuration;

        public Crossfader(View view1, View view2, int fadeDuration) {
                mView1 = view1;
                mView2 = view2;
                mDuration = fadeDuration;
        }

        public void start() {
                // The second view starts fully transparent but visible, so it is ready to fade in
                // once the first is gone.
                mView2.setAlpha(0f);
                mView2.setVisibility(View.VISIBLE);
                
                mView1.animate()
                        .alpha(0f)
                        .setDuration(mDuration)
                        .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                        mView1.setVisibility(View.GONE);
                                        // Null clears any listener left on this view's animator by
                                        // an earlier animation, since ViewPropertyAnimator keeps
                                        // it across animate() calls.
                                        mView2.animate().alpha(1f).setDuration(mDuration).setListener(null);
                        }
                });
        }
}
