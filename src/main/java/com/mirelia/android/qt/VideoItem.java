/*
 * Holds a video's id, path, duration and favorite flag, set once and read through getters. The
 * constructor takes duration before the favorite flag.
 */
package com.mirelia.android.qt;

class VideoItem {
	
	private long id;
	private String path;
	private boolean favorite;
	private long duration;
	
	VideoItem(long id_, String path_, long duration_, boolean favor_)
	{
		id = id_;
		path = path_;
		favorite = favor_;
		
		duration = duration_;
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isFavorite()
	{
		return favorite;
	}
}
