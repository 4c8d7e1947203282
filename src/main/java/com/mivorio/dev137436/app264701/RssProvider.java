/*
 * Maps three URI shapes onto two SQLite tables through a static UriMatcher. A channel is read by
 * its row id, the channel table as a whole takes inserts and edits, and the item table takes every
 * kind of operation. DatabaseHelper creates both tables on first use. Queries watch the requested
 * URI, delete always sends a change notice, update sends one except for items, and insert never
 * sends one.
 */
package com.mivorio.dev137436.app264701;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite store of the RSS channels and their items, under DataContract's URIs.
 */
public class RssProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(DataContract.AUTHORITY, DataContract.ChannelsContract.TABLE, CHANNELS);
        // '#' matches one numeric path segment only, so a non-numeric id matches nothing and is
        // rejected.
        uriMatcher.addURI(DataContract.AUTHORITY, DataContract.ChannelsContract.TABLE + "/#", CHANNEL_ID);
        uriMatcher.addURI(DataContract.AUTHORITY, DataContract.ItemsContract.TABLE, ITEMS);
    }

    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is made here; SQLiteOpenHelper opens or creates the database on the
        // first getReadableDatabase or getWritableDatabase call.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor;
        // Only CHANNEL_ID and ITEMS can be queried; the bare channels URI throws here.
        switch (uriMatcher.match(uri)) {
            case CHANNEL_ID:
                // The caller's selection and sort order are not used; the id comes from the last
                // path segment and is bound as an argument.
                cursor = db.query(DataContract.ChannelsContract.TABLE, projection, "_id = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, null);
                break;
            case ITEMS:
                // Newest first; the list and the pager both rely on this one order.
                cursor = db.query(DataContract.ItemsContract.TABLE, projection, selection, selectionArgs,
                        null, null, sortOrder != null ? sortOrder : "pubdate DESC, _id ASC");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Watches the URI that was asked for, so a notifyChange on it from update or delete
        // reaches the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A channel is inserted once per link: inserting a known link returns the existing row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case CHANNELS: {
                // link is UNIQUE in the schema; looking it up first returns the existing row's id
                // instead of letting insert fail, which returns -1.
                Cursor cursor = db.query(DataContract.ChannelsContract.TABLE, new String[]{"_id"}, "link = ?",
                        new String[]{values.getAsString("link")}, null, null, null);
                long id = cursor.moveToFirst() ? cursor.getLong(0) : db.insert(DataContract.ChannelsContract.TABLE, null, values);
                // Closed before returning, in both the found and the inserted case.
                cursor.close();
                return ContentUris.withAppendedId(DataContract.ChannelsContract.CONTENT_URI, id);
            }
            case ITEMS: {
                // RssService tells the item observers once, after the whole feed is stored.
                long id = db.insert(DataContract.ItemsContract.TABLE, null, values);
                // The new row id is appended to the request URI; a failed insert appends -1.
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // getTable accepts only the two table URIs, so a channel id URI throws; which rows change
        // depends only on selection.
        int count = databaseHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        // Item updates send no change notice, unlike channel updates.
        if (uriMatcher.match(uri) != ITEMS) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes notify for both tables, items included.
        int count = databaseHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                return DataContract.ChannelsContract.TABLE;
            case ITEMS:
                return DataContract.ItemsContract.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade, so raising the version number would leave the
            // existing tables unchanged.
            super(context, "rss.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "link TEXT UNIQUE, last_update TEXT)");
            // channel_id links an item to a channels row by value only, with no foreign key
            // declared; pubdate is TEXT, so the default pubdate DESC order compares strings.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
                    + "title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, "
                    + "pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
