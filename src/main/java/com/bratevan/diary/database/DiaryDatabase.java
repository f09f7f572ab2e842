package com.bratevan.diary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The diary, in the one database "diary.db": the table notes (a note with its remote id rid once
 * the server knows it; synced is 1 once the server has its latest text and NULL while a change
 * waits to be sent) and the table delete_log (the id and rid of each synced note deleted here,
 * until the server has deleted it too).
 */
public class DiaryDatabase extends SQLiteOpenHelper {

    private static DiaryDatabase instance;

    private int opened;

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
                + "title TEXT, body TEXT, synced INTEGER)");
        db.execSQL("CREATE TABLE delete_log (_id INTEGER PRIMARY KEY, rid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Each open() is matched by one close(); the last close() closes the connection. */
    public synchronized void open() {
        opened++;
        getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (opened > 0) {
            opened--;
        }
        if (opened == 0) {
            super.close();
        }
    }

    // --- the list ---

    /** The notes, newest first; text (in title or body) and year (of the date) filter when not null. */
    public Cursor query(String text, String year) {
        String where = "1";
        ArrayList<String> args = new ArrayList<>();
        if (text != null) {
            where += " AND (title LIKE ? OR body LIKE ?)";
            args.add("%" + text + "%");
            args.add("%" + text + "%");
        }
        if (year != null) {
            where += " AND substr(date, 1, 4) = ?";
            args.add(year);
        }
        return getWritableDatabase().query("notes", new String[] {"_id", "rid", "date", "title", "body", "synced"},
                where, args.toArray(new String[0]), null, null, "date DESC, _id DESC");
    }

    /** The years that have notes, newest first. */
    public ArrayList<String> getYears() {
        ArrayList<String> years = new ArrayList<>();
        try (Cursor c = getWritableDatabase().rawQuery(
                "SELECT DISTINCT substr(date, 1, 4) AS year FROM notes ORDER BY year DESC", null)) {
            while (c.moveToNext()) {
                years.add(c.getString(0));
            }
        }
        return years;
    }

    // --- one note ---

    /** id, rid, date, title and body of the note, or null. */
    public Map<String, String> getNote(String id) {
        try (Cursor c = getWritableDatabase().rawQuery(
                "SELECT _id, rid, date, title, body FROM notes WHERE _id = ?", new String[] {id})) {
            return c.moveToFirst() ? row(c, "id", "rid", "date", "title", "body") : null;
        }
    }

    /** Returns the new note's id, or null. */
    public String insertNote(ContentValues values) {
        long id = getWritableDatabase().insert("notes", null, values);
        return id == -1 ? null : "" + id;
    }

    public String insertNote(String title, String date, String body) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("date", date);
        values.put("body", body);
        return insertNote(values);
    }

    public void updateNote(String id, ContentValues values) {
        getWritableDatabase().update("notes", values, "_id = ?", new String[] {id});
    }

    /** Deletes the note now and any deletion of it still to be sent. */
    public void deleteNote(String id) {
        getWritableDatabase().delete("notes", "_id = ?", new String[] {id});
        getWritableDatabase().delete("delete_log", "_id = ?", new String[] {id});
    }

    /** Deletes the note and logs its deletion for the server. */
    public void markNoteDeleted(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO delete_log (_id, rid) SELECT _id, rid FROM notes WHERE _id = ?",
                new Object[] {id});
        db.delete("notes", "_id = ?", new String[] {id});
    }

    // --- sync ---

    /** Notes the server does not know yet: id, date, title, body. */
    public ArrayList<HashMap<String, String>> getAddedNotes() {
        return rows("SELECT _id, date, title, body FROM notes WHERE rid IS NULL", "id", "date", "title", "body");
    }

    /** Known notes changed here since the last sync: id, rid, date, title, body. */
    public ArrayList<HashMap<String, String>> getUpdatedNotes() {
        return rows("SELECT _id, rid, date, title, body FROM notes WHERE rid IS NOT NULL AND synced IS NULL",
                "id", "rid", "date", "title", "body");
    }

    /** Deletions still to be sent: id, rid. */
    public ArrayList<HashMap<String, String>> getDeletedNotes() {
        return rows("SELECT _id, rid FROM delete_log", "id", "rid");
    }

    /** Applies a deletion made on another device: deletes the note of that remote id. */
    public void deleteByRid(String rid) {
        getWritableDatabase().delete("notes", "rid = ?", new String[] {rid});
    }

    /** The id of the note with that remote id, or null. */
    public String findByRid(String rid) {
        try (Cursor c = getWritableDatabase().rawQuery("SELECT _id FROM notes WHERE rid = ?", new String[] {rid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void updateByRid(String rid, ContentValues values) {
        getWritableDatabase().update("notes", values, "rid = ?", new String[] {rid});
    }

    // --- leaving an account ---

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
        getWritableDatabase().execSQL("UPDATE notes SET synced = NULL");
    }

    private ArrayList<HashMap<String, String>> rows(String sql, String... keys) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try (Cursor c = getWritableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                list.add(row(c, keys));
            }
        }
        return list;
    }

    private static HashMap<String, String> row(Cursor c, String... keys) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], c.getString(i));
        }
        return map;
    }

    // --- the base.* account screens: sign-out leaves the account, terminate deletes it ---

    /** The diary keeps no media: there is nothing to delete. */
    public void clearMedia() {
    }

    // --- the base.* feature screens (Note, Export, About, the import dialogs) ---

    /** Adds a note (date, title, body); returns its id. */
    public long insert(ContentValues values) {
        return getWritableDatabase().insert("notes", null, values);
    }

    /** Deletes a note; one the server knows (a rid) is logged for the next sync. */
    public void deleteEntry(String id, String rid) {
        if (rid != null) {
            markNoteDeleted(id);
        } else {
            deleteNote(id);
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
