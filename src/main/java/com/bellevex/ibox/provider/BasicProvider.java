package com.bellevex.ibox.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the per-table handlers. Each handler has its own projectionMap, holding only its
 * table's columns. The matcher is static, so every subclass constructor adds to the same matcher,
 * and a code registered by one subclass is visible to all of them.
 */
public abstract class BasicProvider {

	final Map<String, String> projectionMap = new HashMap<String, String>();
	final static String TAG = "BasicProvider";
    static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Returns this so that registrations can be chained in constructors.
     */
    protected BasicProvider addMatcher(String authority, String path, int code){
        matcher.addURI(authority, path, code);
        return this;
    }

    protected BasicProvider mapProjection(String title, String colu){
    	projectionMap.put(title, colu);
        return this;
    }
    
    /** The URI's id as the first argument, then the caller's arguments. */
    static String[] withId(String id, String[] whereArgs) {
        int n = whereArgs == null ? 0 : whereArgs.length;
        String[] args = new String[n + 1];
        args[0] = id;
        if (n > 0) {
            System.arraycopy(whereArgs, 0, args, 1, n);
        }
        return args;
    }

    public Map<String, String> getProjectionMap(){
    	return projectionMap;
    }
	abstract public int delete(Uri uri, SQLiteDatabase db, String where,
			String args[]);

	abstract public String getType(Uri uri);

	abstract public Uri insert(Uri uri, SQLiteDatabase db, ContentValues values);

	abstract public boolean match(Uri uri);

	abstract public Cursor query(SQLiteDatabase db, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder);

	abstract public int update(SQLiteDatabase db, Uri uri,
			ContentValues values, String where, String[] args);

}
