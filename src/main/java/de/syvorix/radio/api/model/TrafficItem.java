/*
 * Gson model of one traffic entry, read only through getters. subtype chooses the kind of report,
 * and autobahn, direction and message describe it.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A traffic report or speed camera; subtype is accident, trafficjam, construction, warning or radar.
 */
public class TrafficItem implements Serializable {
	@SerializedName("subtype")
	@Expose
	private String subtype;
	@SerializedName("autobahn")
	@Expose
	private String autobahn;
	/**
	 * Kept as the raw JSON string; nothing here parses it into a date.
	 */
	@SerializedName("datecreated")
	@Expose
	private String datecreated;
	@SerializedName("direction")
	@Expose
	private String direction;
	@SerializedName("message")
	@Expose
	private String message;

	public String getSubtype() {
		return subtype;
	}

	public String getAutobahn() {
		return autobahn;
	}

	public String getDatecreated() {
		return datecreated;
	}

	public String getDirection() {
		return direction;
	}

	public String getMessage() {
		return message;
	}

}
