/*
 * Holds an image's id, file path and favorite flag, set once in the constructor and exposed only
 * through getters.
 */
package com.mirelia.android.qt;

class ImageItem {
	
	private long id;
	private String path;
	private boolean favorite;
	
	ImageItem(long id_, String path_, boolean favor_)
	{
		id = id_;
		path = path_;
		favorite = favor_;
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public boolean isFavorite()
	{
		return favorite;
	}
}
