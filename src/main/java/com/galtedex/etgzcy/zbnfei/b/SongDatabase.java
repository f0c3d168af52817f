/*
 * Maps Song objects to rows of one TEXT-only SQLite table in songs.db. open must run before
 * insertSong or getAllSongs, since both use the db field it assigns. Columns are written by name
 * but read back by position, so COLUMNS, the fields array and the cursor indexes must keep one
 * order.
 */
package com.galtedex.etgzcy.zbnfei.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SongDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "songs";
    private static final String[] COLUMNS = {"id", "path", "title", "artist", "lyric", "url", "duration"};
    private SQLiteDatabase db;

    public SongDatabase(Context context) {
        // Version 1 with an empty onUpgrade: raising the version would leave the existing table as
        // it is.
        super(context, "songs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint, so adding the same song twice yields two rows.
        db.execSQL("CREATE TABLE songs (id TEXT, path TEXT, title TEXT, artist TEXT, lyric TEXT, url TEXT, duration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public void insertSong(Song song) {
        // A null field is stored as SQL NULL and comes back as null from getString.
        String[] fields = {song.getId(), song.getPath(), song.getTitle(), song.getArtist(), song.getLyric(), song.getUrl(), song.getDuration()};
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], fields[i]);
        }
        db.insert(TABLE, null, values);
    }

    public List<Song> getAllSongs() {
        List<Song> songs = new ArrayList<>();
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.setId(cursor.getString(0));
                song.setPath(cursor.getString(1));
                song.setTitle(cursor.getString(2));
                song.setArtist(cursor.getString(3));
                song.setLyric(cursor.getString(4));
                song.setUrl(cursor.getString(5));
                song.setDuration(cursor.getString(6));
                songs.add(song);
            }
        }
        return songs;
    }
}
