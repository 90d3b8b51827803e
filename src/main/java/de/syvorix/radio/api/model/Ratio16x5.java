/*
 * Gson model holding one image url read from the JSON key url, with no setter.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Ratio16x5 implements Serializable {
	@SerializedName("url")
	@Expose
	private String url;

	public String getUrl() {
		return url;
	}

}
