/*
 * Wraps the SQLite "Message" table through MessageDbHelper for deleting rows by one column's
 * value. open must run before deleteByColumn; until then, or if opening fails, deletions fail
 * silently.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public final class MessageStore
{

    SQLiteDatabase database;
    String columns[] = {
        "_id", "pn_alarm_id", "creation_time", "schedule_time", "message_group", "type", "message_content"
    };
    private MessageDbHelper dbHelper;

    public MessageStore(Context context)
    {
        String AllColumns[] = {
            "_id", "transport", "registration_id"
        };
        dbHelper = new MessageDbHelper(context);
    }

    public final void deleteByColumn(String colname, String colval)
    {
        try
        {
            // The value is bound as a parameter and matched literally, while colname is pasted
            // into the clause as given.
            database.delete("Message", colname + "=?", new String[] {
                colval
            });
        }
        catch(Exception exp) { }
    }

    public final void open()
    {
    	try{database = dbHelper.getWritableDatabase();}catch(SQLException e) {}
    }
}
