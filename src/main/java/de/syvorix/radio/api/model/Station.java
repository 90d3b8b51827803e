/*
 * Gson model of a radio station: each annotated field takes the JSON key named in its
 * SerializedName, and the accessors read and write those fields, some under camel-case names such
 * as getStreamLow for stream_low. The favorite flag is kept beside the parsed data and changed
 * only through setFavorite.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Station {
	/**
	 * id and stationId are separate keys, and both are kept as strings.
	 */
	@SerializedName("id")
	@Expose
	private String id;
	@SerializedName("index")
	@Expose
	private int index;
	@SerializedName("stationId")
	@Expose
	private String stationId;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("stationImage")
	@Expose
	private String stationImage;
	/**
	 * The JSON keys keep their snake-case spelling; the fields can be renamed without changing
	 * parsing as long as the SerializedName values stay the same.
	 */
	@SerializedName("stream_low")
	@Expose
	private String stream_low;
	@SerializedName("stream_high")
	@Expose
	private String stream_high;
	@SerializedName("ad_small")
	@Expose
	private String ad_small;
	@SerializedName("ad_large")
	@Expose
	private String ad_large;
	@SerializedName("audio_news")
	@Expose
	private String audio_news;
	@SerializedName("sparbox")
	@Expose
	private String sparbox;
	@SerializedName("event")
	@Expose
	private String event;
	@SerializedName("freierpunkt")
	@Expose
	private String freierpunkt;

	@SerializedName("kontakt_upload")
	@Expose
	private String kontakt_upload;

	@SerializedName("kontakt_recipients")
	@Expose
	private String kontakt_recipients;

	@SerializedName("impressum")
	@Expose
	private String impressum;

	@SerializedName("studio_audio")
	@Expose
	private String studio_audio;

	@SerializedName("baseApi")
	@Expose
	private String baseApi;

	/**
	 * Carries no SerializedName or Expose, so a Gson set to require Expose skips it; a Gson
	 * without that setting would read and write it under the key isFavorite.
	 */
	private boolean isFavorite;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStationImage() {
		return stationImage;
	}

	public void setStationImage(String stationImage) {
		this.stationImage = stationImage;
	}

	/**
	 * These two accessors are camel-case while their fields and keys are snake-case; the other
	 * snake-case fields keep accessors such as getAd_small.
	 */
	public String getStreamLow() {
		return stream_low;
	}

	public void setStreamLow(String stream_low) {
		this.stream_low = stream_low;
	}

	public String getStreamHigh() {
		return stream_high;
	}

	public void setStreamHigh(String stream_high) {
		this.stream_high = stream_high;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean favorite) {
		isFavorite = favorite;
	}

	public String getAd_small() {
		return ad_small;
	}

	public void setAd_small(String ad_small) {
		this.ad_small = ad_small;
	}

	public String getAd_large() {
		return ad_large;
	}

	public void setAd_large(String ad_large) {
		this.ad_large = ad_large;
	}

	public String getAudio_news() {
		return audio_news;
	}

	public void setAudio_news(String audio_news) {
		this.audio_news = audio_news;
	}

	public String getSparbox() {
		return sparbox;
	}

	public void setSparbox(String sparbox) {
		this.sparbox = sparbox;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getFreierpunkt() {
		return freierpunkt;
	}

	public void setFreierpunkt(String freierpunkt) {
		this.freierpunkt = freierpunkt;
	}

	public String getKontakt_upload() {
		return kontakt_upload;
	}

	public void setKontakt_upload(String kontakt_upload) {
		this.kontakt_upload = kontakt_upload;
	}

	public String getKontakt_recipients() {
		return kontakt_recipients;
	}

	public void setKontakt_recipients(String kontakt_recipients) {
		this.kontakt_recipients = kontakt_recipients;
	}

	public String getImpressum() {
		return impressum;
	}

	public void setImpressum(String impressum) {
		this.impressum = impressum;
	}

	public String getStudio_audio() {
		return studio_audio;
	}

	public void setStudio_audio(String studio_audio) {
		this.studio_audio = studio_audio;
	}

	public String getBaseApi() {
		return baseApi;
	}

	public void setBaseApi(String baseApi) {
		this.baseApi = baseApi;
	}
}
