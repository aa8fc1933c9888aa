/*
 * Each onboarding page is a fragment that inflates whichever layout resource id it was created
 * with. newInstance stores the id in the arguments bundle under EXTRA_MESSAGE, which persists when
 * the fragment is re-created, and onCreateView reads it back.
 */
package com.selrilio.feedfinder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OnboardingFragment extends Fragment {
	
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static final OnboardingFragment newInstance( int view_file_id ) {
    	
        OnboardingFragment f = new OnboardingFragment();
        Bundle bdl = new Bundle(1);
        bdl.putInt(EXTRA_MESSAGE, view_file_id);
        f.setArguments(bdl);
        return f;
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	Integer layout_file = getArguments().getInt(OnboardingFragment.EXTRA_MESSAGE);
    	// attachToRoot is false because the pager adds the returned view to its container itself.
    	View v = inflater.inflate(layout_file, container, false);

    	return v;
    }
    
}
