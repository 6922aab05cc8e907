/*
 * Builds maps from font name to absolute file path and answers lookups and sorted name lists from
 * them. The system map is built lazily by enumerateFonts on first use through theFonts, findFont,
 * findAccurateFont or fontNames. Because an empty scan yields null, the next such call scans
 * again. The user map is set only by enumerateUserFonts, so findUserFont and userFontNames return
 * null until it has found fonts.
 */
package com.mirelia.android.cutecut.fontmanager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontManager {
	/**
	 * Font Map.
	 */
	private static HashMap<String, String> fonts;
	/**
	 * Name-to-path map from the latest enumerateUserFonts call; null when the directory is
	 * missing, cannot be listed, or yields no named fonts.
	 */
	private static HashMap<String, String> userFonts;
	
	public static HashMap<String, String> theFonts()
	{
		if(fonts == null)
			fonts = enumerateFonts();
		
		return fonts;
	}
	
	/**
	 * Replaces userFonts completely, so fonts from an earlier directory are dropped even when this
	 * scan fails.
	 */
	public static void enumerateUserFonts(String upath)
	{
    	HashMap<String, String> hashFonts = new HashMap<String, String>();
    	
		File son = new File(upath);
		if(son.exists() == false)
		{
			userFonts = null;
			return ;
		}
		
		File [] fts = son.listFiles();
		if(fts == null)
		{
			userFonts = null;
			return ;
		}
		
		for(int i = 0; i < fts.length; ++ i)
		{
			File f = fts[i];
			String name = f.getName();
			name = name.toUpperCase();
			// Upper-casing makes the test case-insensitive, and contains (not endsWith) also
			// admits names such as "a.ttf.bak".
			if(name.contains(".TTF") || name.contains(".OTF"))
			{
				TTFParser ttf_parser = new TTFParser();
				try{
					ttf_parser.parse(f.getAbsolutePath());
				}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		
	    		String fontname = ttf_parser.getFontName();
	    		// When two files report the same name, the one listed later replaces the earlier
	    		// path.
	    		if(fontname != null)
	    			hashFonts.put(fontname, f.getAbsolutePath());
			}

		}

		if(hashFonts.isEmpty())
			userFonts = null;
		else
			userFonts = hashFonts;
	}
	
	public static HashMap<String, String> userFonts()
	{
		return userFonts;
	}
	
	/**
	 * Tries an exact key first, then a case-insensitive substring match. HashMap iteration order
	 * decides which match wins, so "sans" may return either "Foo Sans" or "Bar Sans".
	 */
	public static String findFont(String key)
	{
		if(key == null)
			return null;
		
		if(fonts == null)
			fonts = enumerateFonts();
		
		String path = null;
		if(fonts != null)
		{
			if(fonts.containsKey(key) == true)
				path = fonts.get(key);
			else
			{
				for(Map.Entry<String, String> entry : fonts.entrySet())
				{
					String fontname = entry.getKey();
					fontname = fontname.toUpperCase();
					String keyname = key.toUpperCase();
					if(fontname.contains(keyname) == true)
					{
						path = entry.getValue();
						break ;
					}
				}
			}
		}
		return path;
	}

	/**
	 * Exact-name lookup only, with no substring fallback.
	 */
	public static String findAccurateFont(String key)
	{
		if(fonts == null)
			fonts = enumerateFonts();
		
		String path = null;
		if(fonts != null && fonts.containsKey(key) == true)
				path = fonts.get(key);

		return path;
	}

	/**
	 * Reads only the user map and never triggers a scan.
	 */
	public static String findUserFont(String key)
	{
		String path = null;
		if(userFonts == null)
			return path;

		if(userFonts.containsKey(key) == true)
				path = userFonts.get(key);

		return path;
	}
	
	/**
	 * Builds a new list each call, sorted by insertion using case-sensitive String.compareTo, so
	 * "Z" sorts before "a"; returns null when no system fonts exist.
	 */
	public static List<String> fontNames()
	{
		if(fonts == null)
			fonts = enumerateFonts();
		
		if(fonts != null)
		{
			List<String> family = new ArrayList<String>();
			for(Map.Entry<String, String> entry : fonts.entrySet())
			{
				String fontname = entry.getKey();
				
				int i = 0;
				// Inserting "B" into [A, C] stops at i=1 because "C" > "B". For "D" the loop runs
				// out, i equals size, and the name is appended.
				for(i = 0; i < family.size(); ++ i)
				{
					if(family.get(i).compareTo(fontname) > 0)
					{
						family.add(i, fontname);
						break ;
					}
				}
				if(i == family.size())
					family.add(fontname);
			}
			return family;
		}
		
		return null;
	}
	
	/**
	 * Same insertion sort as fontNames, applied to the user map.
	 */
	public static List<String> userFontNames()
	{
		if(userFonts != null)
		{
			List<String> family = new ArrayList<String>();
			for(Map.Entry<String, String> entry : userFonts.entrySet())
			{
				String fontname = entry.getKey();

				int i = 0;
				for(i = 0; i < family.size(); ++ i)
				{
					if(family.get(i).compareTo(fontname) > 0)
					{
						family.add(i, fontname);
						break ;
					}
				}
				if(i == family.size())
					family.add(fontname);
			}
			return family;
		}

		return null;
	}
	
	/**
	 * Scans three directories in order, passes every file to the parser whatever its extension,
	 * and lets later directories override same-named fonts.
	 */
	private static HashMap<String, String> enumerateFonts()
    {
    	String sysFonts[] = { "/system/fonts", "/system/font", "/data/fonts" };

    	HashMap<String, String> hashFonts = new HashMap<String, String>();
    	for(int i = 0; i < sysFonts.length; ++ i)
    	{
    		String pfont = sysFonts[i];
    		File son = new File(pfont);
    		if(son.exists() == false)
    			continue ;
    		
    		File [] fts = son.listFiles();
    		if(fts == null)
    			continue ;
    		
    		for(int j = 0; j < fts.length; ++ j)
    		{
    			File f = fts[j];

    			TTFParser ttf_parser = new TTFParser();
    			try {
					ttf_parser.parse(f.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
        		String fontname = ttf_parser.getFontName();
        		if(fontname != null)
        			hashFonts.put(fontname, f.getAbsolutePath());
    		}
    	}
    	
    	if(hashFonts.isEmpty())
    		return null;
    	
    	return hashFonts;
    }
    
    /**
     * Reads a font's name string by walking its big-endian offset table and table directory to the
     * 'name' table.
     */
    static class TTFAnalyzer 
	{
		private RandomAccessFile m_file = null;
		
		/**
		 * Returns null for an unknown tag, no matching record, or any I/O error; finally closes
		 * the file each call.
		 */
		public String getTtfFontName(String filename)
		{
			try 
			{
				m_file = new RandomAccessFile(filename, "r");
				
			   	int dwTag = readDword();

				if (dwTag == 0x74727565 ||	// 'true'
					dwTag == 0x00010000 ||	// Version 1.0
					dwTag == 0x4f54544f 	// 'OTTO'
				) 
				{
					// After numTables, skips searchRange, entrySelector and rangeShift.
					int numTables = readWord();
					readWord();
					readWord();
					readWord();
					
					for(int i = 0; i < numTables; i++)
					{
						// Each 16-byte directory entry holds tag, checksum (skipped), offset and
						// length.
						int dwName = readDword();
						readDword();
						int dwOffset = readDword();
						int dwLength = readDword();
						
						if(dwName == 0x6E616D65) 			// 'name'
						{
							byte[] nameTable = new byte[dwLength];
							m_file.seek(dwOffset);
							readFully(nameTable);
							
							// The name table holds count at byte 2 and string storage offset at
							// byte 4, with 12-byte records from byte 6, so record j=2 starts at
							// 30.
							int count = getWord(nameTable, 2);
							int stringOffset = getWord(nameTable, 4);
							
							for(int j=0; j < count; j++) 
							{
								int pos = 6 + j * 12;
								int nameID = getWord(nameTable, pos);
								
								// Needs the word at record offset 6 to equal 4 and, below, the
								// record's first word to equal 1 (low byte 1, high byte 0).
								if (getWord(nameTable, pos + 6) == 4) 
								{
									int platFormID = nameID & 0XFF;
									int encodingID = nameID >> 8;
									
									if (platFormID == 1 && encodingID == 0) 
									{
										int length = getWord(nameTable, pos + 8);
										int offset = getWord(nameTable, pos + 10) + stringOffset;
										
										// Keeps the String constructor inside the buffer;
										// out-of-range records are skipped and the search goes on.
										if (offset >= 0 && offset + length <= nameTable.length) 
										{
											// Decodes the bytes with the platform default charset.
											return new String(nameTable, offset, length);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (IOException e) 
			{ 
				// 捕获TTF分析异常
			}				
			finally
			{
				try { if (m_file != null) m_file.close(); } catch (IOException e) { }
			}
			return null;
		}
		
		private int readByte() throws IOException
		{
			// At end of file read() gives -1, which the mask turns into 255, so reads past the end
			// do not throw.
			return m_file.read() & 0xFF;
		}
		
		private int readWord() throws IOException 
		{
			int b1 = readByte();
			int b2 = readByte();
			
			// Big-endian: bytes 0x01, 0x00 give 256.
			return b1 << 8 | b2;
		}
		
		private int readDword() throws IOException
		{
			int b1 = readByte();
			int b2 = readByte();
			int b3 = readByte();
			int b4 = readByte();
			
			// A first byte of 0x80 or more gives a negative int.
			return b1 << 24 | b2 << 16 | b3 << 8 | b4;
		}
		
		private void readFully(byte[] buffer) throws IOException
		{
			// Makes a single read; a short read throws, and getTtfFontName then returns null.
			int count = m_file.read(buffer);
			
			if (count != buffer.length) 
			{
				throw new IOException();
			}
		}
		
		private int getWord(byte[] bytes, int offset)
		{
			int b1 = bytes[offset] & 0xFF;
			int b2 = bytes[offset+1] & 0xFF;
			
			int result = b1 << 8 | b2;
			
			return result;
		}
	}
}
