package com.mirelia.android.cutecut.fontmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

    /**
     * Writes a TrueType file that holds only a 'name' table with two Macintosh records: the
     * family name (name ID 1) and the full name (name ID 4), stored in that order.
     */
    private File writeFont(String fileName, String family, String fullName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int nameTableLength = 6 + 2 * 12 + family.length() + fullName.length();
        out.writeInt(0x00010000);          // sfnt version
        out.writeShort(1);                 // numTables
        out.writeShort(16);                // searchRange
        out.writeShort(0);                 // entrySelector
        out.writeShort(0);                 // rangeShift
        out.writeBytes("name");
        out.writeInt(0);                   // checksum
        out.writeInt(12 + 16);             // offset
        out.writeInt(nameTableLength);
        out.writeShort(0);                 // format
        out.writeShort(2);                 // count
        out.writeShort(6 + 2 * 12);        // stringOffset
        int[][] records = { { 1, family.length(), 0 }, { 4, fullName.length(), family.length() } };
        for (int[] record : records) {
            out.writeShort(1);             // platformID: Macintosh
            out.writeShort(0);             // encodingID: Roman
            out.writeShort(0);             // languageID
            out.writeShort(record[0]);     // nameID
            out.writeShort(record[1]);     // length
            out.writeShort(record[2]);     // offset
        }
        out.writeBytes(family);
        out.writeBytes(fullName);

        File file = new File(folder.getRoot(), fileName);
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();
        return file;
    }

    @Test
    public void enumerateUserFontsListsAndFindsFontsByName() throws IOException {
        File font = writeFont("Tiny.ttf", "Tiny Sans", "Tiny Sans Regular");
        File notes = folder.newFile("notes.txt");

        FontManager.enumerateUserFonts(folder.getRoot().getAbsolutePath());

        assertEquals(Collections.singletonList("Tiny Sans Regular"), FontManager.userFontNames());
        assertEquals(font.getAbsolutePath(), FontManager.findUserFont("Tiny Sans Regular"));
        assertNull(FontManager.findUserFont(notes.getName()));
    }

    @Test
    public void parserReadsTheFontName() throws IOException {
        File font = writeFont("Tiny.otf", "Tiny Serif", "Tiny Serif Bold");

        TTFParser parser = new TTFParser();
        parser.parse(font.getAbsolutePath());

        assertEquals("Tiny Serif Bold", parser.getFontName());
    }

    @Test
    public void parserGivesNullForANonFont() throws IOException {
        File text = folder.newFile("readme.ttf");
        FileOutputStream stream = new FileOutputStream(text);
        stream.write("Not a font at all".getBytes("UTF-8"));
        stream.close();

        TTFParser parser = new TTFParser();
        parser.parse(text.getAbsolutePath());

        assertNull(parser.getFontName());
    }
}
