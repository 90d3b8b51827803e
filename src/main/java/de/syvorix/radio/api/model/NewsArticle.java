/*
 * Serializable Gson model of one news list entry with its date, URLs, teaser and id.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NewsArticle implements Serializable {
	@SerializedName("date")
	@Expose
	private String date;
	@SerializedName("url")
	@Expose
	private String url;
	@SerializedName("teaser")
	@Expose
	private Teaser teaser;
	@SerializedName("url_amp")
	@Expose
	private String urlAmp;
	@SerializedName("id")
	@Expose
	private Integer id;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Teaser getTeaser() {
		return teaser;
	}

	public void setTeaser(Teaser teaser) {
		this.teaser = teaser;
	}

	public String getUrlAmp() {
		return urlAmp;
	}

	public void setUrlAmp(String urlAmp) {
		this.urlAmp = urlAmp;
	}

	/**
	 * The id is boxed so a missing JSON "id" stays null; then -1 is returned instead of failing on
	 * unboxing, e.g. an entry without an id gives getId() == -1.
	 */
	public int getId() {
		if (id != null) {
			return id;
		} else {
			return -1;
		}
	}

	public void setId(int id) {
		this.id = id;
	}

}
