/*
 * Gson-mapped holder of four image format entries; SerializedName binds JSON keys such as "1:1"
 * and "16:10", which are not valid Java identifiers, to the fields, and plain getters and setters
 * expose them.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Formats implements Serializable {

	@SerializedName("1:1")
	@Expose
	private Ratio1x1 ratio1x1;
	@SerializedName("16:5")
	@Expose
	private Ratio16x5 ratio16x5;
	@SerializedName("original")
	@Expose
	private Original original;
	@SerializedName("16:10")
	@Expose
	private Ratio16x10 ratio16x10;

	public Ratio1x1 getRatio1x1() {
		return ratio1x1;
	}

	public void setRatio1x1(Ratio1x1 ratio1x1) {
		this.ratio1x1 = ratio1x1;
	}

	public Ratio16x5 getRatio16x5() {
		return ratio16x5;
	}

	public void setRatio16x5(Ratio16x5 ratio16x5) {
		this.ratio16x5 = ratio16x5;
	}

	public Original getOriginal() {
		return original;
	}

	public void setOriginal(Original original) {
		this.original = original;
	}

	public Ratio16x10 getRatio16x10() {
		return ratio16x10;
	}

	public void setRatio16x10(Ratio16x10 ratio16x10) {
		this.ratio16x10 = ratio16x10;
	}

}
