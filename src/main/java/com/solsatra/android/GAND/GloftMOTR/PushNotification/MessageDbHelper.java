package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * PN.db: the scheduled messages and the push endpoint (MessageStore's columns).
 */
final class MessageDbHelper extends SQLiteOpenHelper
{

    MessageDbHelper(Context context)
    {
        // Raising the version runs onUpgrade, which drops both tables, so stored messages and the
        // endpoint are lost.
        super(context, "PN.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, pn_alarm_id TEXT, creation_time TEXT, schedule_time TEXT, message_group TEXT, type TEXT, message_content TEXT)");
        db.execSQL("CREATE TABLE Endpoint (_id INTEGER PRIMARY KEY, transport TEXT, registration_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS Message");
        db.execSQL("DROP TABLE IF EXISTS Endpoint");
        onCreate(db);
    }
}
