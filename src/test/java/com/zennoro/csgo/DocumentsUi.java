/*
 * Answers an activity's pending open-document request as the system picker would, so the app's
 * file-import path can be driven from tests and the start command. answer() turns each file into a
 * content Uri under a fixed authority whose last segment holds the file's absolute path. uri()
 * registers a stream supplier with the shadow content resolver so that opening the Uri reads the
 * file. query() reports the display name and size from the same path through file(). The provider
 * is registered on every non-empty answer, before the result is delivered.
 */
package com.zennoro.csgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test side: stands in for Android's document picker (documents UI). It answers the app's
 * ACTION_OPEN_DOCUMENT request as the system would, with content Uris of a documents provider
 * that names the picked files (display name, size); the resolver opens the file's bytes.
 */
public final class DocumentsUi extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Answers the activity's picker request: the files picked, or none for a cancelled picker. */
    public static void answer(Activity activity, File... files) {
        // receiveResult finds the pending request by comparing intents, so this must equal the
        // intent the activity started for a result.
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // No files means the picker was cancelled: RESULT_CANCELED with no data.
        if (files.length == 0) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        Robolectric.setupContentProvider(DocumentsUi.class, AUTHORITY);
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // One file goes in the data Uri; several go in ClipData with the first as its initial
        // item.
        if (files.length == 1) {
            result.setData(uri(files[0]));
        } else {
            ClipData clip = ClipData.newRawUri(null, uri(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(uri(files[i])));
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The start command's form: {@code pick <path> ...}; no path is a cancel. */
    public static void answer(Activity activity, String paths) {
        // Paths are split on whitespace, so a path containing spaces can't be given; relative
        // paths resolve against the working directory.
        String[] names = paths.trim().isEmpty() ? new String[0] : paths.trim().split("\\s+");
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) files[i] = new File(names[i]).getAbsoluteFile();
        answer(activity, files);
    }

    /** The file's document Uri; its bytes are what the system's content resolver opens. */
    static Uri uri(File file) {
        // appendPath encodes the path's slashes, so the whole path is one segment: /tmp/a.bin
        // becomes document/%2Ftmp%2Fa.bin, and getLastPathSegment decodes it back.
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("document").appendPath(file.getAbsolutePath()).build();
        // Each open gets a new stream; a missing file surfaces as UncheckedIOException because the
        // supplier can't throw a checked exception.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    static File file(Uri uri) {
        return new File(uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        // A null projection asks for both columns, in the order name, size.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Columns other than name and size are answered with null.
            row[i] = OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length()
                    : OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : null;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every document reports the same generic binary type, whatever its name.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
