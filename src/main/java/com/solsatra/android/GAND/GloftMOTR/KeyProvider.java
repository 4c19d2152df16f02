/*
 * Exposes one SQLite table, glshare, opened through UnlockDatabaseHelper, to other components
 * through a single content URI: the key path under this provider's authority. Insert, query,
 * update and delete each check the URI against the matcher first and throw
 * IllegalArgumentException for anything else. The three writing calls then notify observers of
 * that URI, and query registers its cursor on the same URI, so open cursors learn of later
 * changes.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class KeyProvider extends ContentProvider {

	private UnlockDatabaseHelper dbHelper;
    private static final int KEY = 1;

    /**
     * Only the authority plus the exact path key maps to KEY; any other URI, including key with an
     * appended row id, matches NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    static {
        Uri.parse("content://com.solsatra.android.GAND.GloftMOTR.KeyProvider/key");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.solsatra.android.GAND.GloftMOTR.KeyProvider", "key", KEY);
    }
    
	@Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; every later call shares this one
        // helper.
        dbHelper = new UnlockDatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int delCount = 0;
        // The database is opened before the URI is checked, so an unknown URI still opens it
        // before the exception is thrown.
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {

            case KEY:
            	delCount = mDb.delete("glshare", selection,selectionArgs);
            	
                break;

            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        
        // Observers are told after every matched delete, even when delCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return delCount;
    }

    @Override
    public String getType(Uri uri) {
    	// Unknown URIs yield null here rather than an exception, unlike the other operations.
    	String type = null;
		switch (uriMatcher.match(uri)) {
		
		case KEY:
			type = "vnd.android.cursor.dir/mt-key";
			break;
		default:
			break;
		}
		return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	
        // Validate the requested uri
        if (uriMatcher.match(uri) != KEY) {
            throw new IllegalArgumentException("Invalid URI for insert");
        }

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so the
        // variable holds an id, not a count.
        long insertedRows = dbHelper.getWritableDatabase().insert("glshare",
                null, values);

        // A row id of 5 gives the key URI with /5 appended as the result; -1 falls through to the
        // SQLException.
        if (insertedRows > 0) {
        	Uri returnUri = ContentUris.withAppendedId(uri, insertedRows);
            getContext().getContentResolver().notifyChange(uri, null);
            return returnUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("glshare");

        if (uriMatcher.match(uri) != KEY) {
                throw new IllegalArgumentException("Unknown URI");
        }

        SQLiteDatabase mDb = dbHelper.getReadableDatabase();
        Cursor c = qb.query(mDb,projection,selection,selectionArgs,null,null,sortOrder);
        
        // Make sure that potential listeners are getting notified
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
     }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int updateCount     = 0;
        int match           = uriMatcher.match(uri);
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();

        if (match == KEY) {

            updateCount = mDb.update("glshare", values,
                    selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI");
        }
        
        // Like delete, this notifies even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return updateCount;
    }
}
