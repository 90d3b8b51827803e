package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Formats implements Serializable {

	@SerializedName("1:1")
	@Expose
	private _11 ratio1x1;
	@SerializedName("16:5")
	@Expose
	private _165 ratio16x5;
	@SerializedName("original")
	@Expose
	private Original original;
	@SerializedName("16:10")
	@Expose
	private _1610 ratio16x10;

	/**
	 * The getter names keep the ratio digits: get11 is 1:1, get165 is 16:5 and get1610 is 16:10.
	 */
	public _11 get11() {
		return ratio1x1;
	}

	public void set11(_11 ratio1x1) {
		this.ratio1x1 = ratio1x1;
	}

	public _165 get165() {
		return ratio16x5;
	}

	public void set165(_165 ratio16x5) {
		this.ratio16x5 = ratio16x5;
	}

	public Original getOriginal() {
		return original;
	}

	public void setOriginal(Original original) {
		this.original = original;
	}

	public _1610 get1610() {
		return ratio16x10;
	}

	public void set1610(_1610 ratio16x10) {
		this.ratio16x10 = ratio16x10;
	}

}
