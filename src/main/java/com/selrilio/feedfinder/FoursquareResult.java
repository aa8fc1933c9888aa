/*
 * Holds one venue from a Foursquare search: its id, name, map position and comma-joined address
 * line.
 */
package com.selrilio.feedfinder;

import com.google.android.gms.maps.model.LatLng;

public class FoursquareResult {
	private String foursquare_id;
	private LatLng position;
	private String name;
	private String address;
	
	public FoursquareResult(String foursquare_id, String name, LatLng position, String address) {
		this.foursquare_id = foursquare_id;
		this.name = name;
		this.position = position;
		this.address = address;
	}
	
	public String getFoursquareId() {
		return foursquare_id;
	}
	
	public String getName() {
		return name;
	}
	
	public LatLng getPosition() {
		return position;
	}
	
	/**
	 * A new array each call, with the name as header and address as body, the pair that the
	 * adapter's getView reads.
	 */
	public String[] getAddress() {
		String[] display_address = new String[] { 
			name,
			address
		};
		return display_address;
	}
	
	/**
	 * A null name prints as "null".
	 */
	public String toString() {
		return name + ", " + address;
	}
}
