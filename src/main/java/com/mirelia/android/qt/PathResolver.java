/*
 * Maps a content URI to a filesystem path in one of two ways. Documents of the external storage
 * provider have their path decoded from the document ID under the matching volume. Every other URI
 * is queried through the content resolver for its DATA column. The result is a plain String, or
 * null when the query gives no cursor, no row or no such column.
 */
package com.mirelia.android.qt;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns a content URI, such as a folder picked in the system's document picker, into a file path.
 */
class PathResolver {

	/**
	 * A document of the external storage provider is named by its volume and path, e.g.
	 * "primary:Movies/Trip" gives /storage/emulated/0/Movies/Trip. Any other URI is asked for its
	 * DATA column. Returns null when neither gives a path.
	 */
	static String getRealPathFromURI(Context context, Uri uri)
	{
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.externalstorage.documents".equals(uri.getAuthority())) {
			// A limit of 2 keeps any further colons inside the path part instead of splitting it
			// again.
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			// "primary" is the device's own storage; other volumes are mounted under /storage.
			File volume = "primary".equalsIgnoreCase(split[0]) ?
					Environment.getExternalStorageDirectory() : new File("/storage", split[0]);
			// A bare volume ID such as "primary", or one with an empty path after the colon, gives
			// the volume's root folder.
			return split.length > 1 && !split[1].isEmpty() ?
					new File(volume, split[1]).getAbsolutePath() : volume.getAbsolutePath();
		}

		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null)
			return null;
		String path = null;
		int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		if (cursor.moveToFirst() && index != -1)
			path = cursor.getString(index);
		// The cursor is closed on every path past the null check, whether or not a row was found.
		cursor.close();
		return path;
	}
}
