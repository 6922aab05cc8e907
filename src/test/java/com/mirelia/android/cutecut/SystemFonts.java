/*
 * Copies only when the device font file is absent, creating its folder if needed; if the folder
 * cannot be made, nothing is copied and no error is raised.
 */
package com.mirelia.android.cutecut;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's font folder, /system/fonts, is the host's under Robolectric, and absent. This lays
 * a copy of a font the machine has there, under the device font's file name.
 */
final class SystemFonts
{
    static final File HOST_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    static void install() throws Exception
    {
        File fonts = new File("/system/fonts");
        File font = new File(fonts, "Roboto-Regular.ttf");
        // A copy failure, such as the host font being absent, throws to the caller.
        if (!font.exists() && (fonts.isDirectory() || fonts.mkdirs()))
            Files.copy(HOST_FONT.toPath(), font.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
