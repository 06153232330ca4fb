package com.torrivio.app;

/**
 * One tweet of the feed script: its id (the max_id cursor) and its text.
 */
public class TweetData {
	private String id, text;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
