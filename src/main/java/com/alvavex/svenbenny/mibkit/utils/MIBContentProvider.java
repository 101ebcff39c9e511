/*
 * A ContentProvider whose only working operation is openFile. getContentUri turns a file uri into
 * a content uri under this app's package name plus ".mibcontent", and openFile maps that uri's
 * path back to the file. query, getType, insert, delete and update return null or 0.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of an issue read-only to other apps, such as an external video player.
 */
public class MIBContentProvider extends ContentProvider {

    public static Uri getContentUri(Context context, Uri file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".mibcontent").path(file.getPath()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file always opens read-only; a missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; it has nothing to set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
