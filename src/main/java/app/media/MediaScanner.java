package app.media;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaScanner {
    /**
     * Tells the media scanner about a new or changed file.
     */
    public static void scanFile(Context context, String path) {
        // Null MIME types let the scanner infer the type from the file. No completion callback is
        // given.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The file path behind a file or content URI, or null when it has none.
     */
    public static String resolvePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // An empty result, or any exception from the query, gives null.
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
