/*
 * Holds a review author's id, username, full name and photo value; only the id and username can be
 * read back.
 */
package com.selrilio.feedfinder;

public class User {
	private Integer id;
	private String username;
	private String fullname;
	private String photo;

	public User(Integer id, String username, String fullname, String photo) {
		this.id = id;
		this.username = username;
		this.fullname = fullname;
		this.photo = photo;
	}

	public Integer getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}
}
