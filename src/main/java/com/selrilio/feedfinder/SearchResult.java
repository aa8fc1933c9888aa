/*
 * Holds one venue search hit: its external id, its name, its coordinates as strings and its
 * address. toString supplies the text shown for it.
 */
package com.selrilio.feedfinder;

public class SearchResult {
	private String foursquare_id;
	private String venue_name;
	private String latitude;
	private String longitude;
	private String address;

	public SearchResult(String foursquare_id, String venue_name, String latitude, String longitude, String address){
		this.foursquare_id = foursquare_id;
		this.venue_name = venue_name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;

	}
	@Override 
	public String toString(){
		// An empty address shows the name alone; otherwise the name and address go on two lines,
		// for example "Cafe\n1 Main St".
		if (this.address.length() > 0) {
			return this.venue_name + "\n" + this.address;	
		}
		return this.venue_name;
	}
	
	public String getFoursquareId() {
		return this.foursquare_id;
	}
	
	public String getVenueName() {
		return this.venue_name;
	}
	public String getLatitude(){
		return this.latitude;
	}
	public String getLongitude(){
		return this.longitude;
	}
	public String getAddress(){
		return this.address;
	}
}
