/*
 * Exposes one file, update.apk in the app cache directory, as a read-only content URI so another
 * component can open it without direct file access. Both openFile and query accept only the path
 * /update.apk and resolve the file again on each call, so the file can be written or replaced
 * between calls. query reports the file's name and size, openFile hands out a read-only
 * descriptor, and the insert, delete and update operations change nothing.
 */
package com.valrania.hd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the cached update APK through a content URI. */
public final class ApkFileProvider extends ContentProvider {
    /**
     * Must match the authority under which this provider is declared in the manifest, or
     * UPDATE_APK_URI will not reach it.
     */
    public static final String AUTHORITY = "com.valrania.hd.produccion.apkprovider";
    public static final Uri UPDATE_APK_URI = Uri.parse("content://" + AUTHORITY + "/update.apk");

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other path is rejected before the filesystem is touched, even when the authority is
        // right.
        if (uri == null || !"/update.apk".equals(uri.getPath())) throw new FileNotFoundException("Unknown URI: " + uri);
        File apk = resolveUpdateApk();
        // The file exists only after something writes it into the cache directory, so a missing
        // file is reported as not found rather than returned as an empty stream.
        if (apk == null || !apk.isFile()) throw new FileNotFoundException("Update APK not found");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null || !"/update.apk".equals(uri.getPath())) return null;
        File apk = resolveUpdateApk();
        if (apk == null || !apk.isFile()) return null;
        // A null or empty projection falls back to the display name and size columns.
        String[] columns = projection != null && projection.length > 0
                ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] values = new Object[columns.length];
        // Requested columns other than name and size get null, so the single row always has
        // exactly the requested columns in the requested order.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = "GoldenSunHD-update.apk";
            else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = apk.length();
            else values[i] = null;
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Returns the package-archive type for every URI, including ones openFile would reject.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    /**
     * Returns null only when the provider has no context yet, and callers treat that like a
     * missing file.
     */
    private File resolveUpdateApk() {
        Context context = getContext();
        return context == null ? null : new File(context.getCacheDir(), "update.apk");
    }
}
