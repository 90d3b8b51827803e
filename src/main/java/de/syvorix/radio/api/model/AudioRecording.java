/*
 * Serializable record of a recording's metadata and file paths, with a transfer flag and a last
 * transfer date kept as a string.
 */
package de.syvorix.radio.api.model;

import java.io.Serializable;

public class AudioRecording implements Serializable {
	public String title;
	public String date;
	public String author;
	public String description;
	public String categorie;
	public String duration;
	public String filesize;
	public String audio_filepath;
	public String info_filepath;
	
	public boolean transfered;
	
	public String lastTranserDate;
}
