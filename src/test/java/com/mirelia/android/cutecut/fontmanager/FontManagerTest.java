/*
 * Tests font discovery on tiny generated fonts in a temporary folder. FontManager lists a
 * directory's fonts by their full names and maps a name back to a path. TTFParser reads the full
 * name, gives null for a file that is not a font, and closes the file it read.
 */
package com.mirelia.android.cutecut.fontmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File writeFont(String fileName, String family, String fullName) throws IOException {
        return TinyFonts.writeFont(folder.getRoot(), fileName, family, fullName);
    }

    @Test
    public void enumerateUserFontsListsAndFindsFontsByName() throws IOException {
        File font = writeFont("Tiny.ttf", "Tiny Sans", "Tiny Sans Regular");
        File notes = folder.newFile("notes.txt");

        // Fills FontManager's static lists, which userFontNames and findUserFont then read.
        FontManager.enumerateUserFonts(folder.getRoot().getAbsolutePath());

        // The full name (name ID 4) is listed, not the family name, and notes.txt is left out.
        assertEquals(Collections.singletonList("Tiny Sans Regular"), FontManager.userFontNames());
        assertEquals(font.getAbsolutePath(), FontManager.findUserFont("Tiny Sans Regular"));
        // Looking up a non-font's file name finds nothing.
        assertNull(FontManager.findUserFont(notes.getName()));
    }

    @Test
    public void parserReadsTheFontName() throws IOException {
        // An .otf file name is parsed the same way as a .ttf one.
        File font = writeFont("Tiny.otf", "Tiny Serif", "Tiny Serif Bold");

        TTFParser parser = new TTFParser();
        parser.parse(font.getAbsolutePath());

        assertEquals("Tiny Serif Bold", parser.getFontName());
    }

    @Test
    public void parserGivesNullForANonFont() throws IOException {
        // The .ttf name alone does not make this text file a font.
        File text = folder.newFile("readme.ttf");
        FileOutputStream stream = new FileOutputStream(text);
        stream.write("Not a font at all".getBytes("UTF-8"));
        stream.close();

        TTFParser parser = new TTFParser();
        parser.parse(text.getAbsolutePath());

        assertNull(parser.getFontName());
    }

    @Test
    public void parserClosesTheFontFile() throws IOException {
        File font = writeFont("Tiny.ttf", "Tiny Sans", "Tiny Sans Regular");

        new TTFParser().parse(font.getAbsolutePath());

        // Linux lists this process's open files as links in /proc/self/fd.
        for (File open : new File("/proc/self/fd").listFiles()) {
            // Canonical paths resolve each descriptor link to its file, so a match would mean the
            // parser left the font open.
            assertNotEquals(font.getCanonicalPath(), open.getCanonicalPath());
        }
    }
}
