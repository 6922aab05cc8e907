/*
 * Holds one picker entry as plain mutable data: name and path are fixed by the constructor, while
 * the artist and the duration can be filled in later through their setters.
 */
package com.mirelia.android.cutecut.musicpicker;

/**
 * One row of the music picker. The path is asset-relative ("music/a.mp3") for bundled sounds and
 * absolute for the device's audio; the duration is in seconds, 0 while unknown. The artist is ""
 * until set, never null.
 */
public class MusicItem {

	private String name;
	private String path;
	private float duration;
	private String artist = "";

	public MusicItem(String name_, String path_, float duration_)
	{
		name = name_;
		path = path_;
		duration = duration_;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public String getArtist()
	{
		return artist;
	}

	public void setArtist(String artist_)
	{
		artist = artist_;
	}

	public float getDuration()
	{
		return duration;
	}

	/**
	 * Lets a duration that was passed as 0 be replaced once it is known, without building a new
	 * item.
	 */
	public void setDuration(float duration_)
	{
		duration = duration_;
	}
}
