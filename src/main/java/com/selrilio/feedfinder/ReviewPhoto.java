/*
 * Holds one review photo's metadata and its four image URLs, from thumbnail to large, all set once
 * through the constructor and read back through getters. Only one of its two Boolean fields can
 * change later, through its setter.
 */
package com.selrilio.feedfinder;

import java.io.Serializable;

public class ReviewPhoto implements Serializable {

	private String id;
	private String fileName;
	private Boolean flag;
	private String created;
	private Boolean isFoursquare;
	private String thumbUrl;
	private String smallUrl;
	private String mediumUrl;
	private String largeUrl;

	/**
	 * Stores each argument as given, nulls included, so the Boolean getter can return null.
	 */
	public ReviewPhoto(String id, String fileName, Boolean flag,
			String created, Boolean isFoursquare, String thumbUrl,
			String smallUrl, String mediumUrl, String largeUrl) {
		super();
		this.id = id;
		this.fileName = fileName;
		this.flag = flag;
		this.created = created;
		this.isFoursquare = isFoursquare;
		this.thumbUrl = thumbUrl;
		this.smallUrl = smallUrl;
		this.mediumUrl = mediumUrl;
		this.largeUrl = largeUrl;
	}

	public String getId() {
		return id;
	}

	public void setIsFoursquare(Boolean isFoursquare) {
		this.isFoursquare = isFoursquare;
	}

	public Boolean isFoursquare() {
		return isFoursquare;
	}
	
	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public String getMediumUrl() {
		return mediumUrl;
	}

	public String getLargeUrl() {
		return largeUrl;
	}

}
