/*
 * Gson model of a played track. Artist, title, cover and stationId can also be changed in code
 * after parsing.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One track of a station's playlist; timeslot is "yyyy-MM-dd HH:mm:ss".
 */
public class PlaylistItem implements Serializable {
	@SerializedName("artist")
	@Expose
	private String artist;
	@SerializedName("title")
	@Expose
	private String title;
	@SerializedName("cover")
	@Expose
	private String cover;
	@SerializedName("stationId")
	@Expose
	private String stationId;
	/**
	 * Has no setter, so it only ever holds what the JSON gave. It stays a plain string and is not
	 * parsed into a date here.
	 */
	@SerializedName("timeslot")
	@Expose
	private String timeslot;

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getTimeslot() {
		return timeslot;
	}

}
