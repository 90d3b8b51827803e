/*
 * Gson model of a full news article. Title, date and url sit at the top level, and Teaser and
 * Intro carry the short and the opening texts. The body is a list of StoryElement blocks, and
 * Metadata holds the sharing flag. No field has a setter, so values come only from parsing or Java
 * deserialization.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NewsDetail implements Serializable {
	@SerializedName("date")
	@Expose
	private String date;
	@SerializedName("title")
	@Expose
	private String title;
	@SerializedName("url")
	@Expose
	private String url;
	@SerializedName("teaser")
	@Expose
	private Teaser teaser;
	@SerializedName("intro")
	@Expose
	private Intro intro;
	/**
	 * Blocks in the order the JSON lists them; null when the key is absent.
	 */
	@SerializedName("story")
	@Expose
	private List<StoryElement> story;
	@SerializedName("metadata")
	@Expose
	private Metadata metadata;

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public Teaser getTeaser() {
		return teaser;
	}

	public Intro getIntro() {
		return intro;
	}

	public List<StoryElement> getStory() {
		return story;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public static class Intro implements Serializable {
		@SerializedName("text")
		@Expose
		private String text;
		@SerializedName("image")
		@Expose
		private Image image;

		public String getText() {
			return text;
		}

		public Image getImage() {
			return image;
		}
	}

	/**
	 * sharing falls back to false, the primitive default, when the key is missing.
	 */
	public static class Metadata implements Serializable {
		@SerializedName("sharing")
		@Expose
		private boolean sharing;

		public boolean isSharing() {
			return sharing;
		}
	}

}
