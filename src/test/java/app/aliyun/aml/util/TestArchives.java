/*
 * Builds the archives and images the tests load. zip writes alternating name and content arguments
 * as zip entries, and png encodes a one-colour bitmap as PNG bytes for use as an archive entry.
 */
package app.aliyun.aml.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Theme archives and PNGs built by the tests. */
public class TestArchives {
    /** Writes a zip of name/content pairs (String or byte[]; a name ending in '/' is a folder). */
    public static File zip(File f, Object... entries) throws IOException {
        // The try block closes the stream, which also finishes the zip, even when a write fails.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Arguments are read in pairs; an odd count fails at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object o = entries[i + 1];
                // A null content writes an empty entry, as used for folder names.
                if (o != null) {
                    // Strings are stored as UTF-8; any content that is neither a String nor a
                    // byte[] fails the cast.
                    z.write(o instanceof String ? ((String) o).getBytes("UTF-8") : (byte[]) o);
                }
                z.closeEntry();
            }
        }
        return f;
    }

    /** A w x h PNG of one colour. */
    public static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
