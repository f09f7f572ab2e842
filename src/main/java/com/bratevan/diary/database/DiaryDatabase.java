package com.bratevan.diary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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
}
