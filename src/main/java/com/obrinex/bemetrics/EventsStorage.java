/*
 * Stores analytics event strings in a local SQLite table, each tagged with a block id, so callers
 * can save events, list which blocks hold data, read a batch of blocks and then delete them.
 * Writes go through save, while readBlocksIds, read and delete drive the batch work. read and
 * delete both build a WHERE clause with one placeholder per requested block and bind the ids as
 * arguments. Any schema version change, up or down, drops the table and recreates it empty.
 */
package com.obrinex.bemetrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class EventsStorage extends SQLiteOpenHelper {
    static final String TAG = "bemetrics-es";

    private static final String DB_NAME = "BeMetrics.db";
    private static final int DB_VERSION = 1;

    /**
     * Table and column names for the schema; _ID, from BaseColumns, is the INTEGER PRIMARY KEY, so
     * it grows with insertion order and readBlocksIds sorts by it.
     */
    public static abstract class EventEntry implements BaseColumns {
        public static final String TABLE_NAME = "events";
        public static final String COLUMN_NAME_BLOCK_ID = "blockid";
        public static final String COLUMN_NAME_EVENT_DATA = "data";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + EventEntry.TABLE_NAME + " (" +
                    EventEntry._ID + " INTEGER PRIMARY KEY," +
                    EventEntry.COLUMN_NAME_BLOCK_ID + TEXT_TYPE + COMMA_SEP +
                    EventEntry.COLUMN_NAME_EVENT_DATA + TEXT_TYPE + " )";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + EventEntry.TABLE_NAME;

    public EventsStorage(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Any version change discards every stored event instead of migrating the rows.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // A downgrade uses the same drop-and-recreate path, so the helper accepts an older schema
        // version without error.
        onUpgrade(db, oldVersion, newVersion);
    }

    public void save(final String blockId, final String eventData) {
        insert(blockId, eventData);
    }

    private void insert(final String blockId, final String eventData) {
        final ContentValues values = new ContentValues();

        values.put(EventEntry.COLUMN_NAME_BLOCK_ID, blockId);
        values.put(EventEntry.COLUMN_NAME_EVENT_DATA, eventData);

        final SQLiteDatabase db = getWritableDatabase();
        db.insert(EventEntry.TABLE_NAME, null, values);
    }

    /**
     * Returns the data column of every row whose blockid equals one of the given ids; no ORDER BY
     * is passed, so the row order is whatever SQLite returns.
     */
    public List<String> read(final List<String> blocksId){
        final String[] projection = {
                EventEntry.COLUMN_NAME_EVENT_DATA,
        };

        final String[] selectionArgs = blocksId.toArray(new String[blocksId.size()]);

        // One "blockid=?" placeholder per requested block, joined with OR
        final String[] selection =  {EventEntry.COLUMN_NAME_BLOCK_ID + "=?"};
        // selection is a one-element array so the lambdas can replace its contents. The Observable
        // runs synchronously on this thread, so the clause is finished before the query below.
        // Example with three ids: repeat(2) appends the OR clause twice, giving "blockid=? OR
        // blockid=? OR blockid=?", which matches the three selectionArgs. With one id, repeat(0)
        // emits nothing, so the single "blockid=?" stays.
        Observable.just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?")
                .filter(value -> blocksId.size() > 1)
                .map(clause -> selection[0].concat(clause))
                .doOnNext(clause -> selection[0] = clause)
                .repeat(blocksId.size() - 1)
                .toList()
                .map(list -> selection[0])
                .subscribe(result -> Logger.d(TAG, result.toString()));


        final SQLiteDatabase db = getReadableDatabase();

        final Cursor cursor = db.query(EventEntry.TABLE_NAME, projection, selection[0], selectionArgs, null, null, null);

        final List<String> events = new ArrayList<>();

        // moveToFirst is false for an empty result, so the method returns an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final int columnEventDataIndex = cursor.getColumnIndex(EventEntry.COLUMN_NAME_EVENT_DATA);
                final String eventData = cursor.getString(columnEventDataIndex);

                events.add(eventData);
            } while (cursor.moveToNext());
        }

        if(cursor != null)
            cursor.close();

        return events;
    }

    @SuppressWarnings("all")
    public List<String> readBlocksIds(){
        final String[] projection = { EventEntry.COLUMN_NAME_BLOCK_ID };
        final String orderBy = EventEntry._ID;

        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(true, EventEntry.TABLE_NAME, projection, null, null, null, null, orderBy, null);

        final List<String> blocksIds = new LinkedList<>();
        if(cursor == null) return blocksIds;

        if (cursor.moveToFirst()) {
            do {
                final int columnBlockIdIndex = cursor.getColumnIndex(EventEntry.COLUMN_NAME_BLOCK_ID);
                final String blockId = cursor.getString(columnBlockIdIndex);

                blocksIds.add(blockId);
            } while (cursor.moveToNext());
        }

        cursor.close();


        return blocksIds;
    }

    public void delete(final List<String> blocksId){
        // Builds the same OR-joined placeholder clause as read, so one statement removes the rows
        // of every listed block.
        final String[] selection =  {EventEntry.COLUMN_NAME_BLOCK_ID + "=?"};
        final String[] selectionArgs = blocksId.toArray(new String[blocksId.size()]);

        // One "blockid=?" placeholder per requested block, joined with OR
        Observable.just(" OR " + EventEntry.COLUMN_NAME_BLOCK_ID + "=?")
                .filter(value -> blocksId.size() > 1)
                .map(clause -> selection[0].concat(clause))
                .doOnNext(clause -> selection[0] = clause)
                .repeat(blocksId.size() - 1)
                .toList()
                .map(list -> selection[0])
                .subscribe(result -> Logger.d(TAG, result.toString()));

        final SQLiteDatabase db = getReadableDatabase();
        db.delete(EventEntry.TABLE_NAME, selection[0], selectionArgs);
    }
}
