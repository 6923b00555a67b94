/*
 * Subclasses CursorLoader only to add close, which ends its use through reset. The query arguments
 * go straight to CursorLoader, which runs the query on a background thread.
 */
package loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * A CursorLoader over the archive provider that can also be used without a LoaderManager: register
 * a listener, start it, and close it when done.
 */
public class ArchiveLoader extends CursorLoader {

    /**
     * The arguments have the same meaning as in ContentResolver.query.
     */
    public ArchiveLoader(Context context, Uri uri, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Stops loading and closes the last cursor.
     */
    public void close() {
        // After reset, the loader must be started again before it delivers another cursor.
        reset();
    }
}
