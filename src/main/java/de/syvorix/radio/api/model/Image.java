package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable {
	@SerializedName("formats")
	@Expose
	private Formats formats;
	@SerializedName("copyright")
	@Expose
	private String copyright;
	@SerializedName("url")
	@Expose
	private String url;

	public Formats getFormats() {
		return formats;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getUrl() {
		return url;
	}

}
