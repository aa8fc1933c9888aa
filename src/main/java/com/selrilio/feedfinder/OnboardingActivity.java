/*
 * Runs a full-screen, three-pane onboarding pager with three progress circles and first-visit
 * animations for each pane. For right-to-left layouts the fragment order is reversed and the pager
 * opens on index 2, so the first content page appears at the reading start.
 * current_animation_index holds the next pane whose animation has not yet played. It moves by one
 * in reading direction each time a pane animates, so revisiting a pane shows its views without
 * animation. Page 3 chains five reveals 500 ms apart through dedicated handlers, which onStop
 * clears. The continue button moves one pane in reading order or calls finish_onboarding.
 */
package com.selrilio.feedfinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class OnboardingActivity extends FragmentActivity {

    ViewPager pager;
    MyPageAdapter pageAdapter;
    TextView onboarding_continue_btn;
    View progress_circle_1, progress_circle_2, progress_circle_3;
    /**
     * Starts at 0, or at 2 in RTL. It is compared against pager indices in onPageScrolled,
     * onPageSelected and do_page_3_animations.
     */
    Integer current_animation_index = 0;
    /**
     * Each page-3 reveal step has its own handler so that onStop can cancel every pending step.
     */
    private Handler show_plus_handler = new Handler();
    private Handler show_social_media_handler = new Handler();
    private Handler show_equals_handler = new Handler();
    private Handler show_phone_handler = new Handler();
    private Handler show_phone_jump_handler = new Handler();
    private SharedPreferences sharedPreferences;
	private Boolean is_RTL = false;
	private int starting_index = 0; // This is tied into the current_animation_index, this controls which pane the initial animations start with

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, and the fullscreen flag hides
        // the status bar for the whole activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_onboarding);

        sharedPreferences = this.getApplicationContext().getSharedPreferences( getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE );
    	is_RTL = getResources().getBoolean( R.bool.is_right_to_left );
        
        if(is_RTL) {
        	// In RTL the first content page sits at pager index 2 (see getFragments), so the
        	// animation bookkeeping starts there as well.
        	this.current_animation_index = 2;
        	this.starting_index = 2;
        }
    	
        progress_circle_1 = findViewById(R.id.onboarding_progress_1); 
        progress_circle_2 = findViewById(R.id.onboarding_progress_2); 
        progress_circle_3 = findViewById(R.id.onboarding_progress_3); 

        List<Fragment> fragments = this.getFragments();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);

        
        pager = (ViewPager) findViewById(R.id.onboarding_viewpager);
        pager.setAdapter(pageAdapter);
        
        onboarding_continue_btn = (TextView) findViewById(R.id.onboarding_continue_btn);
        onboarding_continue_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if( is_RTL ) {
					
					if(pager.getCurrentItem() == 0) finish_onboarding(); // we're at the start in RTL mode
					else pager.setCurrentItem(pager.getCurrentItem() - 1, true);
					
				} else {
					
					if(pager.getCurrentItem() == pager.getChildCount()) finish_onboarding(); // We're at the last page
					else pager.setCurrentItem(pager.getCurrentItem() + 1, true);
					
				}

			}
		});
        
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

    		@Override
    		public void onPageScrollStateChanged(int arg0) {

    		}

    		@Override
    		public void onPageScrolled(int arg0, float arg1, int arg2) {
    			
    			// Plays page 1's sweep-in after 500 ms when a scroll callback arrives for the
    			// starting pane while its animation is still pending. The index then moves on so
    			// the condition stops matching.
    			if (arg0 == starting_index && current_animation_index == arg0) {
					
					Handler handler = new Handler(); 
				    handler.postDelayed(new Runnable() { 
				        public void run() {
							
							ImageView image = ((ImageView)findViewById(R.id.onboarding_1_image));
							
							// The image belongs to the fragment's inflated layout, which may not
							// exist yet when this runs, hence the null check.
							if( image != null ) {
								
								 image.setVisibility(View.VISIBLE);
								 Animation animation = AnimationUtils.loadAnimation(OnboardingActivity.this, R.anim.sweep_in);
								 image.startAnimation(animation);
					
							}
							
							if( is_RTL ) OnboardingActivity.this.current_animation_index--;
							else OnboardingActivity.this.current_animation_index++;
				        	
				        } 
				    }, 500); 
					
				}
				
			}

    		@Override
    		public void onPageSelected(int currentPane) {

				// currentPane is the pager index, not the content page. In RTL, index 0 holds page
				// 3 content and index 2 holds page 1, so the filled circle and the animation are
				// swapped. For example, an RTL swipe from index 2 to 0 fills circle 3 and runs the
				// page-3 sequence.
				switch(currentPane) {
					case 0:
						
						if( is_RTL ) {
							
							setBackground(progress_circle_1, false);
							setBackground(progress_circle_2, false);
							setBackground(progress_circle_3, true);
										
							do_page_3_animations(currentPane);
							
						} else {
							
							setBackground(progress_circle_1, true);
							setBackground(progress_circle_2, false);
							setBackground(progress_circle_3, false);
							
							do_page_1_animations();
							
						}
										
					break;
					
					case 1: 
						
						setBackground(progress_circle_1, false);
						setBackground(progress_circle_2, true);
						setBackground(progress_circle_3, false);
											
						// The bounce plays only on the first arrival. In LTR, after page 1 has
						// advanced the index to 1, landing on pane 1 bounces the image and moves
						// the index to 2; later visits skip this block.
						if( current_animation_index == currentPane ) {
							
							Animation animation = AnimationUtils.loadAnimation(OnboardingActivity.this, R.anim.bounce);
							findViewById(R.id.onboarding_2_image).startAnimation(animation);

							if( is_RTL ) current_animation_index--;
							else current_animation_index++;
							
						}
					break;
					
					case 2:
						
						if( is_RTL ) {
							
							setBackground(progress_circle_1, true);
							setBackground(progress_circle_2, false);
							setBackground(progress_circle_3, false);
							
							do_page_1_animations();
							
						} else {
							
							setBackground(progress_circle_1, false);
							setBackground(progress_circle_2, false);
							setBackground(progress_circle_3, true);
										
							do_page_3_animations(currentPane);
							
						}

					break; 
					
				}
    			

		}});
        
        // Opens the pager on index 2, which shows page 1 content in RTL. Any exception is only
        // logged.
        if( is_RTL ){
        	
        	try{ pager.setCurrentItem(2); } 
        	catch(Exception e) {
        		Log.v("Error",e.toString());
        	}
        	
        }

    } // end of onCreate

    private void finish_onboarding() {
    	// commit writes synchronously, so the completion flag is saved before HomeActivity starts.
    	sharedPreferences.edit().putBoolean("has_completed_onboarding", true).commit();
    	Intent i = new Intent(OnboardingActivity.this, HomeActivity.class);
    	startActivity(i);
    	finish();
    }
    
    private void do_page_1_animations() { // No animations on this page, the image is only made visible.
	
    	((ImageView)findViewById(R.id.onboarding_1_image)).setVisibility(View.VISIBLE);
    	
    }
    
    /**
     * On first visit the reveals chain through nested postDelayed calls: head immediately, plus at
     * 500 ms, social media at 1000 ms, equals at 1500 ms and phone at 2000 ms. Each step is
     * scheduled only from inside the previous step's run.
     */
    private void do_page_3_animations( int currentPane ) {
		
		if( current_animation_index == currentPane ) { 
		
			show_head();
			
			show_plus_handler.postDelayed(new Runnable() {
				
				public void run() {
					
					show_plus();
					show_social_media_handler.postDelayed(new Runnable() {
						
						public void run() {
							
							show_social_media();
							show_equals_handler.postDelayed(new Runnable() {
								
								public void run() {
									
									show_equals(); 
									
									show_phone_handler.postDelayed(new Runnable() { 
								        public void run() {
								        	show_phone();
								        } 
								    }, 500); 
									
								} 
							    }, 500); 
					        	
							} 
						    }, 500); 
				        	
					} 
				    }, 500); 
			
			// The index advances right away, not when the chain ends. Swiping away and back before
			// 2000 ms therefore takes the static branch, while any steps still queued keep
			// running.
			if( is_RTL ) current_animation_index--;
			else current_animation_index++;
				
		} else { // User has already 'seen' this pane by swiping back and forth

			// Each view is looked up and made visible without animation. The null checks cover
			// views not present in the current layout.
			ImageView head = ((ImageView)findViewById(R.id.onboarding_3_head_image)); 
			if( head != null ) head.setVisibility(View.VISIBLE);
			
			TextView plus_share_view = ((TextView)findViewById(R.id.onboarding_3_plus));
			if( plus_share_view != null ) plus_share_view.setVisibility(View.VISIBLE);
			
			ImageView social_media_img = ((ImageView)findViewById(R.id.onboarding_3_social_media_image)); 
			if(social_media_img != null ) social_media_img.setVisibility(View.VISIBLE);
			
			TextView plus_equals_view = ((TextView)findViewById(R.id.onboarding_3_equals));
			if(plus_equals_view != null) plus_equals_view.setVisibility(View.VISIBLE);
			
			ImageView phone_img = ((ImageView)findViewById(R.id.onboarding_3_phone_image));
			if(phone_img != null) phone_img.setVisibility(View.VISIBLE);
			
		}

    }
    
    private void show_head() { 
		
    	ImageView head = ((ImageView)findViewById(R.id.onboarding_3_head_image));
    	
  		if( head != null ) {
  			
  			head.setVisibility(View.VISIBLE);
  			Animation head_sweep_in = AnimationUtils.loadAnimation(this, R.anim.sweep_in);
  			head.startAnimation(head_sweep_in);
  		
  		} 	
		
	}

	private void show_plus() { 
		
		// Fades from fully transparent to opaque over 300 ms, with the decelerate interpolator
		// slowing it towards the end.
		Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator()); 
        fadeIn.setDuration(300);
       
  		TextView plus_share_view = ((TextView)findViewById(R.id.onboarding_3_plus));
  		
  		if( plus_share_view != null ) {
  			
  			plus_share_view.setVisibility(View.VISIBLE);
  			plus_share_view.startAnimation(fadeIn);
  		
  		} 
		
	}
	
	private void show_social_media() {  
		
		ImageView social_media_img = ((ImageView)findViewById(R.id.onboarding_3_social_media_image));
  		
		if( social_media_img != null ) {
  			
			social_media_img.setVisibility(View.VISIBLE);
  			Animation social_media_sweep_in = AnimationUtils.loadAnimation(this, R.anim.sweep_in);
  			social_media_img.startAnimation(social_media_sweep_in);
  		
  		} 
	
	}
	
	private void show_equals() { 
		
		Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(300);
        
        TextView plus_equals_view = ((TextView)findViewById(R.id.onboarding_3_equals));
		if(plus_equals_view != null) {
			plus_equals_view.setVisibility(View.VISIBLE);
			plus_equals_view.startAnimation(fadeIn);	
		}
		
	}

	private void show_phone() { 
		
		ImageView phone_img = ((ImageView)findViewById(R.id.onboarding_3_phone_image));
			
		if( phone_img != null ) {
	  			
				phone_img.setVisibility(View.VISIBLE);
	  			Animation phone_sweep_in = AnimationUtils.loadAnimation(this, R.anim.sweep_in);
	  			phone_sweep_in.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						
						// When the sweep-in ends, the phone bounces 300 ms later. This uses its
						// own handler so onStop can cancel it.
						show_phone_jump_handler.postDelayed(new Runnable() { 
					        public void run() {
					        	
					        	ImageView phone_img = ((ImageView)findViewById(R.id.onboarding_3_phone_image));
					  			
					  			if( phone_img != null ) {
					  			
					  				phone_img.setVisibility(View.VISIBLE);
					  	  			Animation phone_bounce = AnimationUtils.loadAnimation(OnboardingActivity.this, R.anim.bounce);
					  	  			phone_img.startAnimation(phone_bounce);
					  	  			
					  	  		}
					        	
					        } 
					    }, 300);

					}
				});

	  		phone_img.setAnimation(phone_sweep_in);
	  		
	  	} 
			
	}
	
	@SuppressWarnings("deprecation")
	private void setBackground(View view, Boolean is_full_circle) {
		
	   // View.setBackground exists only from API 16, so older devices use the deprecated
	   // setBackgroundDrawable with the same drawables.
	   if(android.os.Build.VERSION.SDK_INT < 16) {
		   
		   if(is_full_circle) view.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_circle_full));
		   else view.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_circle_empty));
	
	   } else {
		   
		   if(is_full_circle) view.setBackground(getResources().getDrawable(R.drawable.progress_circle_full));
		   else view.setBackground(getResources().getDrawable(R.drawable.progress_circle_empty));
		   
	   }
		   
	}
	
    /**
     * List order fixes each page's pager index. RTL reverses it so forward swipes follow the
     * reading direction, which is why page indices 0 and 2 are swapped elsewhere.
     */
    private List<Fragment> getFragments() {
    	
        List<Fragment> fList = new ArrayList<Fragment>();
        
        if( is_RTL ) {
			
			fList.add(OnboardingFragment.newInstance( R.layout.fragment_onboarding_page_3 ));
	        fList.add(OnboardingFragment.newInstance( R.layout.fragment_onboarding_page_2 ));
	        fList.add(OnboardingFragment.newInstance( R.layout.fragment_onboarding_page_1 ));

		} else {
        
        	fList.add(OnboardingFragment.newInstance( R.layout.fragment_onboarding_page_1 ));
	        fList.add(OnboardingFragment.newInstance( R.layout.fragment_onboarding_page_2 ));
	        fList.add(OnboardingFragment.newInstance( R.layout.fragment_onboarding_page_3 ));
	        
        }
        
        return fList;
        
    }
    
	@Override
	protected void onStop() {
	 
	    super.onStop();
	
	    // Passing null removes every pending runnable on each handler, so queued page-3 reveals
	    // and the phone bounce do not run after the activity stops.
	    show_plus_handler.removeCallbacksAndMessages(null);
	    show_social_media_handler.removeCallbacksAndMessages(null);
	    show_equals_handler.removeCallbacksAndMessages(null); 
	    show_phone_handler.removeCallbacksAndMessages(null);
	    show_phone_jump_handler.removeCallbacksAndMessages(null);
	}

}
