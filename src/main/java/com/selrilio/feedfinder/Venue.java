/*
 * Plain model of a venue: id, coordinates, address parts, per-question averages as strings, a
 * review list and a review count. The full constructor fills all of these at once.
 * getFormattedAddress combines the address parts into one display line.
 */
package com.selrilio.feedfinder;

import java.util.ArrayList;
import java.util.List;

public class Venue {
	private int id;
	private String foursquare_id;
	private String name;
	private double lat;
	private double lng;
	private String address;
	private String city;
	private String state;
	private String postcode;
	private String country;
	private String q1_average;
	private String q2_average;
	private String q3_average;
	private String q4_average;
	private String average_review;
	/**
	 * The list starts empty for the no-argument constructor. The full constructor and set_reviews
	 * replace it with the list they are given.
	 */
	private List<Review> reviews = new ArrayList<Review>();
	private Integer review_count;
	
	public Venue(){}
	
	public Venue(int id, String foursquare_id, String name, double lat,
			double lng, String address, String city, String state, 
			String postcode, String country, List<Category> categories, 
			List<Review> reviews, String average_review, String q1, 
			String q2, String q3, String q4, Integer review_count) {
		super();
		this.id = id;
		this.foursquare_id = foursquare_id;
		this.name = name;
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.city = city;
		this.state = state;
		this.postcode = postcode;
		this.country = country;
		this.reviews = reviews;
		this.average_review = average_review;
		this.q1_average = q1;
		this.q2_average = q2;
		this.q3_average = q3;
		this.q4_average = q4;
		this.review_count = review_count;
	}
	
	public int getId(){
		return this.id;
	}
	
	public String getFoursquareId(){
		return this.foursquare_id;
	}
	
	public String getName(){
		return this.name;
	}
	
	public double getLat(){
		return this.lat;
	}
	
	public double getLng(){
		return this.lng;
	}
	
	public String getFormattedAddress(){
		// The literal string "null" is treated like a missing address and gives "".
		if (this.address != null && !"null".equals(this.address)) {
			// if address is longer than 15 chars, it already has city info
			if (this.address.length() > 15){
				return this.address;
			}
			if (this.city != null){
				return this.address + ", " + this.city;
			}
			return this.address;
		}		
		return "";
	}
	
	public String getQ1Average(){
		return this.q1_average;
	}
	
	public String getQ2Average(){
		return this.q2_average;
	}
	
	public String getQ3Average(){
		return this.q3_average;
	}
	
	public String getQ4Average(){
		return this.q4_average;
	}
	
	public List<Review> getReviews() {
		// Returns the stored list itself, so changes a caller makes to it show up in this venue.
		return this.reviews;
	}
	
	public Category getCategory(){
		return null;
	}
	
	public void set_reviews(List<Review> reviews){
		this.reviews = reviews;
	}

	public Integer getReviewCount(){
		return review_count;
	}
}
