package com.selrilio.feedfinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the backend's venues and reviews. The store is shared by every instance, so a venue
 * loaded on one screen is found on another. Values are read with getString, so a JSON null comes
 * back as the text "null".
 */
public class VenueManager {
	private static Map<Integer, Venue> venues = new HashMap<Integer, Venue>();

	/**
	 * Builds a new Venue, with its categories and no reviews, from {"Venue": ..., "Category": [...]}
	 * and puts it in place of any stored venue with the same id.
	 */
	public Venue addVenueFromJSON(JSONObject data) throws JSONException {
		JSONObject json_venue = data.getJSONObject("Venue");
		List<Category> categories = new ArrayList<Category>();
		JSONArray json_categories = data.optJSONArray("Category");
		for (int i = 0; json_categories != null && i < json_categories.length(); i++) {
			JSONObject c = json_categories.getJSONObject(i);
			categories.add(new Category(c.getInt("id"), c.getString("foursquare_id"), c.getString("name"),
					c.getString("pluralName"), c.getString("shortName"), c.getString("icon")));
		}
		Venue venue = new Venue(json_venue.getInt("id"), json_venue.getString("foursquare_id"),
				json_venue.getString("name"), json_venue.getDouble("latitude"), json_venue.getDouble("longitude"),
				json_venue.getString("address"), json_venue.getString("city"), json_venue.getString("state"),
				json_venue.getString("postcode"), json_venue.getString("country"), categories,
				new ArrayList<Review>(), json_venue.getString("average_review"), json_venue.getString("q1_average"),
				json_venue.getString("q2_average"), json_venue.getString("q3_average"),
				json_venue.getString("q4_average"), json_venue.getInt("review_count"));
		venues.put(venue.getId(), venue);
		return venue;
	}

	/**
	 * Adds each {"Review": ..., "User": ..., "Photo": [...]} to the stored venue's reviews.
	 */
	public void addVenueReviewsFromJSON(JSONArray reviews, int venue_id) throws JSONException {
		Venue venue = getVenueById(venue_id);
		for (int i = 0; i < reviews.length(); i++) {
			venue.getReviews().add(parseReview(reviews.getJSONObject(i)));
		}
	}

	public Venue getVenueById(Integer id) {
		return venues.get(id);
	}

	/**
	 * Parses one review of a profile feed and stores its venue, unless that venue is already
	 * stored.
	 */
	public Review parseProfileJSONReview(JSONObject json) throws JSONException {
		Review review = parseReview(json);
		if (getVenueById(json.getJSONObject("Venue").getInt("id")) == null) {
			addVenueFromJSON(json);
		}
		return review;
	}

	private Review parseReview(JSONObject json) throws JSONException {
		JSONObject r = json.getJSONObject("Review");
		JSONObject u = json.getJSONObject("User");
		User user = new User(u.getInt("id"), u.getString("username"), u.getString("fullname"), u.getString("photo"));
		List<ReviewPhoto> photos = new ArrayList<ReviewPhoto>();
		JSONArray json_photos = json.getJSONArray("Photo");
		for (int i = 0; i < json_photos.length(); i++) {
			JSONObject p = json_photos.getJSONObject(i);
			JSONObject url = p.getJSONObject("url");
			photos.add(new ReviewPhoto(p.getString("id"), p.getString("filename"), Boolean.valueOf(p.getString("flag")),
					p.getString("created"), false, url.getString("thumb"), url.getString("small"),
					url.getString("medium"), url.getString("large")));
		}
		return new Review(r.getInt("id"), r.getString("q1"), r.getString("q2"), r.getString("q3"), r.getString("q4"),
				r.getString("review_text"), user, r.getString("created"), r.getBoolean("liked"), r.getInt("venue_id"),
				r.getInt("like_count"), photos, r.getBoolean("is_deleted"));
	}
}
