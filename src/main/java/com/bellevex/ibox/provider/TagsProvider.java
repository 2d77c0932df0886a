/*
 * Handles the tags and tags/# URIs for the main provider as static methods over a database handle
 * passed in by the caller. Insert, query and delete check the URI against this class's own matcher
 * and throw on a mismatch, and update throws for any URI matching neither pattern. Queries do not
 * read the stored _count column; they compute each tag's count by joining entries to tags on the
 * quoted, comma-rewritten tags text, the same test the schema triggers use.
 */
package com.bellevex.ibox.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TagsProvider {
	final private static String TAG = "TagsProvider";
	final static int TAGS = 3;
	final static int TAG_ID = 31;

	private final static String TABLE_NAME = "tags";

	private static final Map<String, String> projectionMap = new HashMap<String, String>();

	static UriMatcher matcher;
	static {
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("com.bellevex.ibox.provider",
				"tags", TAGS);
		matcher.addURI("com.bellevex.ibox.provider",
				"tags/#", TAG_ID);

		projectionMap.put("_id", "_id");
		projectionMap.put("name", "name");
		projectionMap.put("_count", "_count");
	}

	public static boolean match(Uri uri) {
		// True for both tags and tags/#, which the main provider uses to route requests here.
		return (matcher.match(uri) == TAGS) || (matcher.match(uri) == TAG_ID);
	}

	public static String getType(Uri uri) {
		String type;
		switch (matcher.match(uri)) {
		case TAGS:
			type = "vnd.android.cursor.dir/vnd.sbeq.tag";
			break;
		case TAG_ID:
			type = "vnd.android.cursor.item/vnd.sbeq.tag";
			break;
		default:
			// Reached only for URIs this class's matcher does not recognise; the main provider
			// calls match first.
			type = "vnd.android.cursor.dir/vnd.sbeq.box";
		}
		return type;
	}

	/**
	 * Inserts a tag, or reuses the existing tag with the same name.
	 */
	public static Uri insert(Uri uri, SQLiteDatabase db,
			ContentValues initialValues) {
		ContentValues values;
		if (!TagsProvider.match(uri)) {
			throw new IllegalArgumentException(TAG + ": Unknown URI " + uri);
		}
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId;
		// Looking up the name first means inserting work twice returns the same tags/<id> URI
		// rather than attempting a second row, which the unique index on name would refuse.
		Cursor c = db.query(TABLE_NAME, new String[] { "_id" },
				"name" + "=?",
				new String[] { values.getAsString("name") },
				null, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			rowId = c.getLong(0);
		} else {
			rowId = db.insert(TABLE_NAME, null, values);
		}
		// The cursor is closed on both paths before the result URI is built.
		if (c != null) c.close();
		return ContentUris.withAppendedId(uri, rowId);

	}

	public static Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (!TagsProvider.match(uri)) {
			throw new IllegalArgumentException(TAG + ": Unknown URI " + uri);
		}
		return queryTags(db, uri, projection, selection, selectionArgs, sortOrder);

	}

	private static Cursor queryTags(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Map<String, String> pm = new HashMap<String, String>();
		pm.put("_id", "a._id as _id");
		pm.put("name", "a.name AS name");
		// _count is counted per tag group from the join, not read from the tags table, so it
		// reflects the entries present at query time.
		pm.put("_count", "count(e._id) as _count");
		qb.setProjectionMap(pm);
		// An entry with tags a,b joins to the rows for tags a and b, giving one row per entry-tag
		// pair; grouping by tag then counts the entries that name each tag.
		qb.setTables("entries" + " e"
				+ " left join " + "tags" + " a"
				+ " on("
				+ "replace(quote(e.tags),',',\"','\") like \"%'\"||a.name||\"'%\")");
		switch (matcher.match(uri)) {
		case TAG_ID:
			String id = uri.getPathSegments().get(1);
			// The builder ANDs this id filter with the selection passed to query below.
			qb.appendWhere("a._id=" + id);
			break;
		}
		// Entries with empty or blank tags are dropped before grouping; for example, tags of three
		// spaces trims to length 0.
		String selectionFinal = " length(trim(e.tags)) > 0 ";
		if (!TextUtils.isEmpty(selection)) {
			selectionFinal += " and (" + selection + ")";
		}
		Cursor c = qb.query(db, projection, selectionFinal, selectionArgs, "a._id,a.name", null,
				sortOrder);
		return c;
	}

	public static int update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		switch (matcher.match(uri)) {
		case TAGS:
			// If values include _count, the schema's tags_u trigger runs and deletes the tag when
			// at most one entry still names it.
			return db.update(
					"tags", values, selection,
					selectionArgs);
		case TAG_ID:
			String id = uri.getPathSegments().get(1);
			return db.update(
					"tags",
					values,
					"_id"
							+ "="
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	public static int delete(Uri uri,SQLiteDatabase db, String selection, String[] selectionArgs) {
		int ret = 0;
		if (!TagsProvider.match(uri)) {
			throw new IllegalArgumentException(TAG + ": Unknown URI " + uri);
		}
		String selClause = TextUtils.isEmpty(selection) ? "" : " AND ("
				+ selection + ")";
		// The match guard above ensures one of the two cases runs, so the TAG_ID case narrows the
		// delete to one id, with any selection ANDed on.
		switch (matcher.match(uri)) {
		case TAGS:
			ret = db.delete(TABLE_NAME, selection, selectionArgs);
			break;
		case TAG_ID:
			String id = uri.getPathSegments().get(1);
			ret = db.delete(TABLE_NAME,
					"_id" + "=" + id + selClause, selectionArgs);
			break;
		}
		return ret;
	}

}
