/*
 * Backs MediaStore queries in tests with an in-memory content provider. install registers it under
 * the media authority and creates its tables. The activity's inserts and queries then reach the
 * table named by the URI. It must be installed before the code under test touches MediaStore.
 */
package com.mirelia.android.qt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Test helper: the device's media store, which Robolectric does not have. Each kind (images, video,
 * audio) is an SQLite table that a test fills through the content resolver; queries take the
 * caller's projection and sort order, so an unknown column fails as it may on a device.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    static void install() {
        // setupContentProvider creates the provider, calls its onCreate and registers it, so each
        // call starts with new, empty tables.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so rows never outlive the provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER, is_favorite INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, duration INTEGER, date_modified INTEGER, is_favorite INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT, artist TEXT, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://media/external/video/media/7 names one row
        if (uri.getPathSegments().size() > 3) {
            selection = "_id = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        // Segment 1 is the table name: images, video or audio for the three EXTERNAL_CONTENT_URI
        // values.
        return db.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so a failed insert
        // yields a URI ending in -1.
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
