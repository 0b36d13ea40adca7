/*
 * Checks how MediaScanner.resolvePath turns a Uri into a file path under Robolectric. A file Uri
 * is decoded, a row inserted into the media store resolves to its file, and an id with no row
 * gives null.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    @Test
    public void resolvesFileAndContentUris() {
        Application app = RuntimeEnvironment.getApplication();
        // %20 is decoded, so the path holds a real space.
        assertEquals("/sdcard/a b.mp4", MediaScanner.resolvePath(app, Uri.parse("file:///sdcard/a%20b.mp4")));

        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        Uri uri = app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        // The pattern fixes only the file name's end and accepts digits or hyphens after clip.
        assertTrue(MediaScanner.resolvePath(app, uri), MediaScanner.resolvePath(app, uri).matches(".*/clip[-0-9]*\\.mp4"));
        assertNull(MediaScanner.resolvePath(app, Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "999")));
    }
}
