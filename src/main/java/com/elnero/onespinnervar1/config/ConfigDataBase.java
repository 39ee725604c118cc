package com.elnero.onespinnervar1.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// one table (and one database file) per name; row 1 holds the JSON list
public class ConfigDataBase extends SQLiteOpenHelper {
    private final String mTable;

    public ConfigDataBase(Context context, String table) {
        super(context, table + ".db", null, 1);
        mTable = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + mTable + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean insertData(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        return getWritableDatabase().insert(mTable, null, values) != -1;
    }

    public boolean updateData(String id, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        return getWritableDatabase().update(mTable, values, "id = ?", new String[]{id}) > 0;
    }

    public String getData() {
        try (Cursor c = getReadableDatabase().query(mTable, new String[]{"data"}, "id = ?", new String[]{"1"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : "[]";
        }
    }
}
