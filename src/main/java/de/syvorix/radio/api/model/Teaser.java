/*
 * Gson model of an article preview with a title, a short text and an Image; all fields are read
 * only.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Teaser implements Serializable {
	@SerializedName("image")
	@Expose
	private Image image;
	@SerializedName("title")
	@Expose
	private String title;
	@SerializedName("text_short")
	@Expose
	private String textShort;

	public Image getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getTextShort() {
		return textShort;
	}

}
