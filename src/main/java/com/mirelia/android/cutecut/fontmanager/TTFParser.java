/*
 * Keeps the last name found by FontManager.TTFAnalyzer so that it can be read after parsing.
 */
package com.mirelia.android.cutecut.fontmanager;

import java.io.IOException;

/**
 * Reads the name of one font file for FontManager. The parsing is FontManager.TTFAnalyzer's:
 * the full name (name ID 4) of a Macintosh-platform record in the 'name' table of a TrueType
 * or OpenType file.
 */
public class TTFParser
{
	/**
	 * Null until parse finds a name, and null after parsing a file that is not a font.
	 */
	private String fontName = null;

	/**
	 * TTFAnalyzer handles read errors itself, so an unreadable file leaves the name null.
	 */
	public void parse(String path) throws IOException
	{
		// Uses a new analyzer on every call. Each parse replaces the previous name, even when the
		// new result is null.
		fontName = new FontManager.TTFAnalyzer().getTtfFontName(path);
	}

	public String getFontName()
	{
		return fontName;
	}
}
