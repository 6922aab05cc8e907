/*
 * Builds in memory the smallest TrueType byte layout the parser needs and writes it to the folder.
 * The layout is a 12-byte header, one 16-byte table record for 'name', and then that table.
 */
package com.mirelia.android.cutecut.fontmanager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: builds tiny font files that FontManager's parser can name.
 */
public class TinyFonts {
    /**
     * Writes a TrueType file that holds only a 'name' table with two Macintosh records: the
     * family name (name ID 1) and the full name (name ID 4), stored in that order.
     */
    public static File writeFont(File folder, String fileName, String family, String fullName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The name table holds 6 bytes of header, 12 bytes for each name record, and then the
        // string bytes. Example: "Tiny Sans" (9) and "Tiny Sans Regular" (17) give 6 + 24 + 26 =
        // 56 bytes.
        int nameTableLength = 6 + 2 * 12 + family.length() + fullName.length();
        out.writeInt(0x00010000);          // sfnt version
        out.writeShort(1);                 // numTables
        // With one table, the search fields work out to 16 × 1 = 16, log2(1) = 0 and 1 × 16 − 16 =
        // 0.
        out.writeShort(16);                // searchRange
        out.writeShort(0);                 // entrySelector
        out.writeShort(0);                 // rangeShift
        out.writeBytes("name");
        out.writeInt(0);                   // checksum
        // The table starts right after the 12-byte header and the single 16-byte record, at byte
        // 28.
        out.writeInt(12 + 16);             // offset
        out.writeInt(nameTableLength);
        out.writeShort(0);                 // format
        out.writeShort(2);                 // count
        out.writeShort(6 + 2 * 12);        // stringOffset
        // Both strings share one storage area: the family sits at offset 0 and the full name right
        // after it, at offset family.length().
        int[][] records = { { 1, family.length(), 0 }, { 4, fullName.length(), family.length() } };
        for (int[] record : records) {
            out.writeShort(1);             // platformID: Macintosh
            out.writeShort(0);             // encodingID: Roman
            out.writeShort(0);             // languageID
            out.writeShort(record[0]);     // nameID
            out.writeShort(record[1]);     // length
            out.writeShort(record[2]);     // offset
        }
        // writeBytes keeps only the low byte of each char, so the lengths written above match only
        // for characters below 256.
        out.writeBytes(family);
        out.writeBytes(fullName);

        File file = new File(folder, fileName);
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();
        return file;
    }
}
