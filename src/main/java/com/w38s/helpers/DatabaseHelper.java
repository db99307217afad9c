/*
 * Opens the SQLite file app.db at schema version 1 and creates its single favorites table the
 * first time the database is opened.
 */
package com.w38s.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database; favorites holds the vouchers the user saved.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "app.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table favorites (id integer primary key autoincrement, voucher_id integer, last_order integer)");
    }

    /**
     * Empty: at version 1 it is not called, and a higher version passed to super would leave the
     * existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
