/*
 * Formats an android.location.Address for display. getAddress gives a header and a body joined
 * from the remaining lines. getAddressString joins every line, and toString returns that same
 * string. getLatLng converts the coordinates to a map LatLng.
 */
package com.selrilio.feedfinder;

import android.location.Address;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

public class GeoSearchResult {
	private Address address;
	
	public GeoSearchResult(Address address) {
		this.address = address;
	}
	
	public String[] getAddress() {
		String address_body = "";
		String[] display_address = new String[2];
		
		// Header is the feature name, falling back to the first address line when the name is null
		// or empty.
		if (!TextUtils.isEmpty(address.getFeatureName())) {
			display_address[0] = address.getFeatureName();
		} else {
			display_address[0] = address.getAddressLine(0);
		}
		
		// With lines ["1 Main St","Springfield","USA"] (max index 2) the body is "Springfield,
		// USA". With a single line (max index 0) the body repeats that line.
		if (address.getMaxAddressLineIndex() > 0) {
			for(int i=1; i <= address.getMaxAddressLineIndex(); i++) {
				address_body += address.getAddressLine(i) + ", ";
			}
			// The last comma is the one added after the final line, so commas inside a line
			// survive the trim.
			int last_index = address_body.lastIndexOf(",");
			if (last_index > 0) {
				address_body = address_body.substring(0, last_index);	
			}
		} else {
			address_body = address.getAddressLine(0);
		}
		
		display_address[1] = address_body;
		return display_address;
	}
	
	public String getAddressString() {
		String address_body = "";
		
		if (address.getMaxAddressLineIndex() > 0) {
			// Starts at index 0, unlike getAddress, so the first line is included: the three lines
			// above give "1 Main St, Springfield, USA".
			for(int i=0; i <= address.getMaxAddressLineIndex(); i++) {
				address_body += address.getAddressLine(i) + ", ";
			}
			int last_index = address_body.lastIndexOf(",");
			if (last_index > 0) {
				address_body = address_body.substring(0, last_index);	
			}
		} else {
			address_body = address.getAddressLine(0);
		}
		
		return address_body;
	}
	
	public String toString() {
		return getAddressString();
	}
	
	public LatLng getLatLng() {
		return new LatLng(address.getLatitude(), address.getLongitude());
	}
}
