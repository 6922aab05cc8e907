/*
 * Holds one audio entry as plain data; the constructor is package-private, so only code in this
 * package creates items, and the duration is a whole long.
 */
package com.mirelia.android.qt;

/**
 * Title, path and duration in seconds are assigned only in the constructor. The artist is empty
 * until setArtist gives one.
 */
class MusicItem {
	
	private String title;
	private String path;
	private long duration;
	/**
	 * Starts as an empty string so getArtist returns a value before setArtist is called.
	 */
	private String artist = "";
	
	MusicItem(String title_, String path_, long duration_)
	{
		title = title_;
		path = path_;
		duration = duration_;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public String getArtist()
	{
		return artist;
	}
	
	public void setArtist(String artist_)
	{
		artist = artist_;
	}
}
