/*
 * Gson model of one story block. Which of value, image and data is filled depends on type, and the
 * others stay null. Data groups the fields of media and attachment blocks, and FileUrl wraps the
 * url objects inside it.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One block of a news story. type is headlines, paragraphs, headlines_2nd_level, images,
 * attachment, video or audioplayer; value holds the text, image the picture and data the rest.
 */
public class StoryElement implements Serializable {
	@SerializedName("type")
	@Expose
	private String type;
	@SerializedName("value")
	@Expose
	private String value;
	/**
	 * Null for text blocks.
	 */
	@SerializedName("image")
	@Expose
	private Image image;
	@SerializedName("data")
	@Expose
	private Data data;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public Image getImage() {
		return image;
	}

	public Data getData() {
		return data;
	}

	/**
	 * One object for every non-text block type, so which fields are set depends on the block. file
	 * and fileimage are nested url objects, not plain strings.
	 */
	public static class Data implements Serializable {
		@SerializedName("file")
		@Expose
		private FileUrl file;
		@SerializedName("fileimage")
		@Expose
		private FileUrl fileimage;
		@SerializedName("title")
		@Expose
		private String title;
		@SerializedName("text")
		@Expose
		private String text;
		@SerializedName("source")
		@Expose
		private String source;
		@SerializedName("name")
		@Expose
		private String name;

		public FileUrl getFile() {
			return file;
		}

		public FileUrl getFileimage() {
			return fileimage;
		}

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}

		public String getSource() {
			return source;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Wraps the JSON object {"url": ...} used by file and fileimage.
	 */
	public static class FileUrl implements Serializable {
		@SerializedName("url")
		@Expose
		private String url;

		public String getUrl() {
			return url;
		}
	}

}
