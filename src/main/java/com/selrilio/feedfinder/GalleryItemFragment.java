/*
 * Shows one ReviewPhoto as a gallery page. onCreate recovers the photo from the arguments when no
 * constructor supplied it. onCreateView inflates the page, shows a Foursquare logo for Foursquare
 * photos and shows a progress container. It then has Picasso load the large image URL, hiding the
 * progress container on success or on error, so a failed load never leaves it spinning.
 * newInstance stores the photo under "review_photo" so a recreated fragment can find it.
 */
package com.selrilio.feedfinder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class GalleryItemFragment extends Fragment {
	private ReviewPhoto review_photo;
	private ImageView photo;
	private RelativeLayout progress_bar_container;
    
	/**
	 * review_photo is set by the one-argument constructor or newInstance, and onCreateView
	 * requires it. newInstance also keeps it in the arguments, from which a fragment that the
	 * system recreates takes it back.
	 */
	public GalleryItemFragment() {}
	
	public GalleryItemFragment(ReviewPhoto review_photo) {
		this.review_photo = review_photo;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A photo already set by the constructor wins; the arguments are read only when the field
        // is null, as after recreation.
        if (review_photo == null) review_photo = (ReviewPhoto) getArguments().getSerializable("review_photo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gallery_item, container, false);
        
        // Ui elements
        photo = (ImageView) rootView.findViewById(R.id.fragment_gallery_item_imageview);   	
        progress_bar_container = (RelativeLayout) rootView.findViewById(R.id.fragment_gallery_item_progressbar);
        
        // For other photos the logo keeps the visibility set in the layout.
        if (review_photo.isFoursquare()) {
        	ImageView foursquareLogo = (ImageView) rootView.findViewById(R.id.fragment_gallery_item_foursquare_logo);
        	foursquareLogo.setVisibility(View.VISIBLE);
        }
        
        progress_bar_container.setVisibility(View.VISIBLE);
	    // getActivity is non-null here because onCreateView runs only while the fragment is
	    // attached.
	    Picasso.with(getActivity())
	    .load(review_photo.getLargeUrl())
	    .into(photo, new Callback() {
	    	@Override
            public void onSuccess() {
                progress_bar_container.setVisibility(View.GONE);
            }
     
            @Override
            public void onError() {
               	progress_bar_container.setVisibility(View.GONE);
            }
	    });
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    public static final GalleryItemFragment newInstance(ReviewPhoto review_photo) {
        GalleryItemFragment f = new GalleryItemFragment(review_photo);
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putSerializable("review_photo", review_photo);
        f.setArguments(args);
        return f;
    }
   
    public ReviewPhoto getReviewPhoto() {
    	return review_photo;
    }
}
