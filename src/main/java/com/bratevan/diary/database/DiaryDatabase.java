package com.bratevan.diary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The diary: the table notes (a note with its remote id rid once the server knows it, and synced
 * once the server has its latest text) and the table delete_log (notes deleted here that the
 * server still has to delete), in the one database "diary.db".
 */
public class DiaryDatabase extends SQLiteOpenHelper {

    private static DiaryDatabase instance;

    public static synchronized DiaryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DiaryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private DiaryDatabase(Context context) {
        super(context, "diary.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid TEXT, date TEXT, "
                + "title TEXT, body TEXT, synced INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE delete_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Deletes every note. */
    public void clearEntries() {
        getWritableDatabase().delete("notes", null, null);
    }

    /** Forgets the remote ids, so each note is new to the next account it syncs with. */
    public void clearRemoteIds() {
        getWritableDatabase().execSQL("UPDATE notes SET rid = NULL");
    }

    /** Drops the deletions still to be sent. */
    public void clearPending() {
        getWritableDatabase().delete("delete_log", null, null);
    }

    /** Marks every note as not synced. */
    public void clearSyncState() {
        getWritableDatabase().execSQL("UPDATE notes SET synced = 0");
    }

    // ---- The base.* account screens: sign-out leaves the account, terminate deletes it. ----

    public void clearRids() {
        clearRemoteIds();
    }

    public void clearSyncQueue() {
        clearSyncState();
    }

    public void clearSyncLog() {
        clearPending();
    }

    public void clearQueue() {
        clearPending();
    }

    /** The diary keeps no media: there is nothing to delete. */
    public void clearMedia() {
    }

    // ---- The base.* feature screens (Note, Export, About, the import dialogs): one note by id,
    // all notes, their count. ----

    /** Opens the database; close() closes it. */
    public DiaryDatabase open() {
        getWritableDatabase();
        return this;
    }

    /** Adds a note (date, title, body); returns its id. */
    public long insert(ContentValues values) {
        return getWritableDatabase().insert("notes", null, values);
    }

    /** Changes the note with this id. A null synced is a note the server has not got: 0. */
    public void update(String id, ContentValues values) {
        if (values.containsKey("synced") && values.get("synced") == null) values.put("synced", 0);
        getWritableDatabase().update("notes", values, "_id = ?", new String[] {id});
    }

    /** The note with this id (id, rid, date, title, body), or null. */
    public Map<String, String> getNote(String id) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, rid, date, title, body FROM notes WHERE _id = ?", new String[] {id})) {
            if (!c.moveToFirst()) return null;
            Map<String, String> note = new HashMap<>();
            note.put("id", c.getString(0));
            note.put("rid", c.getString(1));
            note.put("date", c.getString(2));
            note.put("title", c.getString(3));
            note.put("body", c.getString(4));
            return note;
        }
    }

    /** Deletes a note; the rid of one the server knows goes to delete_log for the next sync. */
    public void deleteEntry(String id, String rid) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (rid != null) {
                ContentValues log = new ContentValues();
                log.put("rid", rid);
                db.insert("delete_log", null, log);
            }
            db.delete("notes", "_id = ?", new String[] {id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The notes whose title or body holds the text and whose date starts with the year ("" for
     * any), by date; columns _id, rid, synced, date, title, body.
     */
    public Cursor queryEntries(String text, String year) {
        return getReadableDatabase().rawQuery("SELECT _id, rid, synced, date, title, body FROM notes"
                + " WHERE (title LIKE ? OR body LIKE ?) AND date LIKE ? ORDER BY date, _id",
                new String[] {"%" + text + "%", "%" + text + "%", year + "%"});
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "notes");
    }
}
