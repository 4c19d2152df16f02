/*
 * Opens a version 1 SQLite database holding one key-value table with text primary keys and
 * non-null text values. An upgrade drops that table and recreates it empty.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class UnlockDatabaseHelper extends SQLiteOpenHelper {
	public UnlockDatabaseHelper(Context context) {
		super(context, "solsatra_sharing", null, 1);
	}

	public final void onCreate(SQLiteDatabase sQLiteDatabase) {
		sQLiteDatabase.execSQL("create table glshare (key text primary key, value text not null);");
	}

	public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
		sQLiteDatabase.execSQL("DROP TABLE IF EXISTS glshare");
		sQLiteDatabase.execSQL("create table glshare (key text primary key, value text not null);");
	}
}
