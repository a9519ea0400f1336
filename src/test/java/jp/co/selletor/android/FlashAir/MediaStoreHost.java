/*
 * Backs content URIs under the media store authority with one SQLite table plus a temporary
 * directory. The table's kind column records the collection named in each URI. The directory holds
 * each row's bytes in a file named by its row id. install registers the provider, and onCreate,
 * which Robolectric runs on setup, makes the table and directory before any other call. An item
 * the app saves goes through insert and then openFile for writing; addImage does both for a camera
 * picture, and newest reads back what was last saved into a kind.
 */
package jp.co.selletor.android.FlashAir;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The phone's media store under Robolectric (the host's part): rows in an in-memory SQLite table,
 * one per collection kind (images, video, audio, file, downloads), with each row's bytes in a file.
 */
public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase mDb;
    private File mDir;

    /** Installs the provider under the media store's authority. */
    public static MediaStoreHost install() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create(null) makes an in-memory database, so rows last only as long as this provider
        // object. Every column but _id is TEXT, which is why sizes and dates are passed as
        // strings.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, _display_name TEXT, title TEXT,"
                + " _data TEXT, mime_type TEXT, date_modified TEXT, _size TEXT)");
        try {
            mDir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Adds a picture as the camera would and returns its content URI. */
    public Uri addImage(String name, byte[] data) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATA, "/storage/emulated/0/DCIM/" + name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, "0");
        values.put(MediaStore.MediaColumns.SIZE, String.valueOf(data.length));
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The row must exist first, because the file is named by the id that insert returned.
        try (FileOutputStream out = new FileOutputStream(file(uri))) {
            out.write(data);
        }
        return uri;
    }

    /** The bytes of the newest row of a kind, or null when there is none. */
    public byte[] newest(String kind) throws IOException {
        // The highest _id is the most recently inserted row, since ids grow with each insert.
        try (Cursor c = mDb.query("files", new String[]{"_id"}, "kind = ?", new String[]{kind}, null, null, "_id DESC")) {
            return c.moveToFirst() ? Files.readAllBytes(new File(mDir, c.getString(0)).toPath()) : null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // kind filter. Its arguments shift one place: "_display_name = ?" with [a.jpg] on images
        // gives args [images, a.jpg].
        String where = "kind = ?" + (selection == null ? "" : " AND (" + selection + ")");
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = kind(uri);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        if (isItem(uri)) {
            where += " AND _id = " + ContentUris.parseId(uri);
        }
        return mDb.query("files", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied so that adding kind leaves the caller's ContentValues unchanged.
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        // Any mode starting with r, rw included, needs the file to exist already; the other modes
        // let the open create it.
        if (mode.startsWith("r") && !file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the id in the URI counts: selection and its arguments are ignored, and the row's
        // file is deleted along with the row.
        file(uri).delete();
        return mDb.delete("files", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As with delete, the URI's id picks the row and selection is ignored.
        return mDb.update("files", values, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private File file(Uri uri) {
        return new File(mDir, String.valueOf(ContentUris.parseId(uri)));
    }

    /** external/images/media[/id] and the like: the second path segment names the collection. */
    private static String kind(Uri uri) {
        // The URI needs at least two path segments; external/images/media gives images, the kind
        // addImage stores.
        return uri.getPathSegments().get(1);
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }
}
