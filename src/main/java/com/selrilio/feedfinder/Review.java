/*
 * Holds one review as built by VenueManager: its ids, the four rating strings, the text, the
 * author, the creation time, the like state, the photos and a deleted flag. Only liked and
 * like_count can change after construction, through their setters; the constructor fixes every
 * other field.
 */
package com.selrilio.feedfinder;

import java.util.List;

/**
 * One review of a venue. The four ratings and the text stay as the strings they arrived as.
 */
public class Review {
	public enum Action {
		SHARE, OPTIONS
	}

	private Integer id;
	private String q1;
	private String q2;
	private String q3;
	private String q4;
	private String review_text;
	private User user;
	private String created;
	private Boolean liked;
	private Integer venue_id;
	private Integer like_count;
	/**
	 * Kept as the list passed in, so changes its owner makes to that list show through getPhotos.
	 */
	private List<ReviewPhoto> photos;
	private Boolean is_deleted;

	public Review(Integer id, String q1, String q2, String q3, String q4, String review_text, User user, String created,
			Boolean liked, Integer venue_id, Integer like_count, List<ReviewPhoto> photos, Boolean is_deleted) {
		this.id = id;
		this.q1 = q1;
		this.q2 = q2;
		this.q3 = q3;
		this.q4 = q4;
		this.review_text = review_text;
		this.user = user;
		this.created = created;
		this.liked = liked;
		this.venue_id = venue_id;
		this.like_count = like_count;
		this.photos = photos;
		this.is_deleted = is_deleted;
	}

	public Integer get_id() {
		return id;
	}

	public String getQ1() {
		return q1;
	}

	public String getQ2() {
		return q2;
	}

	public String getQ3() {
		return q3;
	}

	public String getQ4() {
		return q4;
	}

	public String get_review_text() {
		return review_text;
	}

	public User getUser() {
		return user;
	}

	public String get_created() {
		return created;
	}

	/**
	 * Boxed Boolean: it is null if constructed with null, and unboxing it then throws.
	 */
	public Boolean get_liked() {
		return liked;
	}

	public void set_liked(Boolean liked) {
		this.liked = liked;
	}

	public Integer getVenueId() {
		return venue_id;
	}

	public Integer getLikeCount() {
		return like_count;
	}

	public void setLikeCount(Integer like_count) {
		this.like_count = like_count;
	}

	public List<ReviewPhoto> getPhotos() {
		return photos;
	}

	public Boolean getIsDeleted() {
		return is_deleted;
	}
}
