/*
 * Serves box rows over content URIs and sends every other URI to the entry, tag and attachment
 * handlers, which all work on the one SQLite database opened through the nested helper. Insert,
 * delete, query and update test the tag, entry and attachment matchers first, and fall back to
 * this class's own boxes and boxes/# patterns only when none of them claims the URI; getType
 * checks entries before tags. Creating the schema seeds two fixed boxes and installs triggers that
 * keep per-box entry counts and tag rows in step with changes to entries.
 */
package com.bellevex.ibox.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bellevex.ibox.R;
import com.bellevex.ibox.helper.Helper;

import java.util.HashMap;

public class IBoxProvider extends ContentProvider {
	static final String TAG = "IBoxProvider";

	public static final String DATABASE_NAME = "iBox.db";
	/**
	 * Passing this to the helper makes SQLiteOpenHelper call onUpgrade whenever the stored
	 * database has a lower version, for example 3 when this is 4.
	 */
	public static final int DATABASE_VERSION = 4;
	public static final Uri CONTENT_URI = Uri.parse("content://com.bellevex.ibox.provider");

	private static final UriMatcher sUriMatcher;

	/**
	 * These codes are only compared against sUriMatcher results, so they need only differ from
	 * each other and from UriMatcher.NO_MATCH.
	 */
	private static final int BOXES = 1;
	private static final int BOX_ID = 11;

	/**
	 * Prefixed to each CREATE statement, so running a statement again against an existing table,
	 * index or trigger does nothing instead of failing.
	 */
	private static final String ifNotExists = " IF NOT EXISTS ";
	private DatabaseHelper mOpenHelper;

	private EntriesProvider entriesProvider;
	private AttachmentProvider attachmentProvider;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		entriesProvider = new EntriesProvider(getContext());
		attachmentProvider = new AttachmentProvider(getContext());
		// Code that reaches the database through Helper then shares this provider's helper
		// instance.
		Helper.setDbHelper(mOpenHelper);
		// Returning true reports a successful load, while SQLiteOpenHelper opens the database
		// lazily on the first getWritableDatabase or getReadableDatabase call.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case BOXES:
			return "vnd.android.cursor.dir/vnd.sbeq.box";

		case BOX_ID:
			return "vnd.android.cursor.item/vnd.sbeq.box";
		default:
			// The sub-handlers see only URIs this class does not recognise. Each one is asked to
			// match before its getType runs, because TagsProvider.getType answers a box type for
			// anything it does not know.
			if (entriesProvider.match(uri))
				return entriesProvider.getType(uri);
			if (TagsProvider.match(uri))
				return TagsProvider.getType(uri);
			if (attachmentProvider.match(uri))
				return attachmentProvider.getType(uri);
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues values;
		// The copy keeps the defaults added in insertBoxes out of the caller's object.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		if (TagsProvider.match(uri)) {
			return TagsProvider.insert(uri, db, values);
		}
		if (entriesProvider.match(uri)) {
			// Entries and attachments receive the caller's original values, which may be null, not
			// the copy.
			return entriesProvider.insert(uri, db, initialValues);
		}
		if (attachmentProvider.match(uri)) {
			return attachmentProvider.insert(uri, db, initialValues);
		}
		switch (sUriMatcher.match(uri)) {
		case BOXES:
			return insertBoxes(db, uri, values);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private Uri insertBoxes(SQLiteDatabase db, Uri uri, ContentValues values) {
		// System resources are used, so the default name comes from the platform's untitled string
		// rather than from the app's own strings.
		Resources r = Resources.getSystem();

		// One timestamp fills both created and modified, so a new box has them equal unless the
		// caller supplied either one.
		Long now = Long.valueOf(System.currentTimeMillis());

		if (values.containsKey("created") == false) {
			values.put("created", now);
		}

		if (values.containsKey("modified") == false) {
			values.put("modified", now);
		}

		if (values.containsKey("name") == false) {
			values.put("name", r.getString(android.R.string.untitled));
		}

		if (values.containsKey("icon") == false) {
			values.put("icon", R.drawable.a0_box);
		}

		// db.insert returns -1 on failure, and the test below turns that into an SQLException; the
		// URI is built first so the message names the target.
		long rowId = db.insert("boxes", null, values);
		Uri boxUri = ContentUris.withAppendedId(IBox.Boxes.CONTENT_URI, rowId);
		if (rowId > 0) {
			getContext().getContentResolver().notifyChange(boxUri, null);
			return boxUri;
		}
		throw new SQLException("Failed to insert row into " + boxUri);
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		if (TagsProvider.match(uri)) {
			count = TagsProvider.delete(uri, db, selection, selectionArgs);
		} else if (entriesProvider.match(uri)) {
			count = entriesProvider.delete(uri, db, selection, selectionArgs);
		} else if (attachmentProvider.match(uri)) {
			count = attachmentProvider.delete(uri, db, selection, selectionArgs);
		} else {
			switch (sUriMatcher.match(uri)) {
			case BOXES:
				count = db.delete("boxes", selection,
						selectionArgs);
				break;
			case BOX_ID:
				// boxes/# matches only a numeric second segment, so boxId is digits. The caller's
				// selection is ANDed inside parentheses: boxes/5 with "a OR b" becomes _id=5 AND
				// (a OR b).
				String boxId = uri.getPathSegments().get(1);
				count = db.delete("boxes",
						"_id"
								+ "="
								+ boxId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		// Reached after every branch, the sub-handlers included, so observers of the request URI
		// hear about each delete.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c;
		if (TagsProvider.match(uri)) {
			c = TagsProvider.query(db, uri, projection, selection,
					selectionArgs, sortOrder);
		} else if (entriesProvider.match(uri)) {
			c = entriesProvider.query(db, uri, projection, selection,
					selectionArgs, sortOrder);
		} else if (attachmentProvider.match(uri)) {
			c = attachmentProvider.query(db, uri, projection, selection,
					selectionArgs, sortOrder);
		} else {
			switch (sUriMatcher.match(uri)) {
			case BOXES:
				qb.setTables("boxes");
				qb.setProjectionMap(boxesProjectionMap);
				// Only the list URI gets the newest-first default; a single-box query keeps
				// whatever order the caller passes.
				if (TextUtils.isEmpty(sortOrder)) {
					sortOrder = "modified DESC";
				}
				break;
			case BOX_ID:
				qb.setTables("boxes");
				qb.setProjectionMap(boxesProjectionMap);
				// The builder combines this id filter with the caller's selection using AND.
				qb.appendWhere("_id" + "="
						+ uri.getPathSegments().get(1));
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// With a projection map set, the builder rejects requested columns that are not keys
			// of boxesProjectionMap.
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);
		}
		// Each cursor, from any branch, watches the request URI, so notifyChange on that URI
		// reaches it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Computed before dispatch but used only by the BOX_ID branch below.
		String selClause = TextUtils.isEmpty(selection) ? "" : " AND ("
				+ selection + ")";
		int count;
		// Sub-handler results return directly, so only box updates reach the notifyChange further
		// down.
		if (TagsProvider.match(uri)) {
			return TagsProvider.update(db, uri, values, selection,
					selectionArgs);
		} else if (entriesProvider.match(uri)) {
			return entriesProvider.update(db, uri, values, selection,
					selectionArgs);
		} else if (attachmentProvider.match(uri)) {
			return attachmentProvider.update(db, uri, values, selection,
					selectionArgs);
		} else {
			switch (sUriMatcher.match(uri)) {
			case BOXES:
				count = db.update("boxes", values, selection,
						selectionArgs);
				break;
			case BOX_ID:
				String boxId = uri.getPathSegments().get(1);
				count = db.update("boxes", values,
						"_id" + "=" + boxId + selClause, selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	static HashMap<String, String> boxesProjectionMap;
	static HashMap<String, String> entriesProjectionMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher
				.addURI("com.bellevex.ibox.provider", "boxes", BOXES);
		sUriMatcher.addURI("com.bellevex.ibox.provider", "boxes/#", BOX_ID);

		boxesProjectionMap = new HashMap<String, String>();
		// Each column maps to itself, which here serves as the list of columns a box query may
		// request.
		boxesProjectionMap.put("_id", "_id");
		boxesProjectionMap.put("_count", "_count");
		boxesProjectionMap.put("name", "name");
		boxesProjectionMap.put("icon", "icon");
		boxesProjectionMap.put("encrypt", "encrypt");
		boxesProjectionMap.put("created", "created");
		boxesProjectionMap.put("modified", "modified");
	}

	/**
	 * Builds the whole schema on first open and, on a version change, rebuilds only the
	 * attachments table; the context is kept to read localized labels for the seeded boxes.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		Context context;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "--------------------on create database.");
			String sql = "CREATE TABLE " + ifNotExists + "boxes"
					+ " (_id INTEGER PRIMARY KEY,"
					+ "_count INTEGER DEFAULT 0,"
					+ "name TEXT,"
					+ "icon INTEGER,"
					+ "encrypt BOOLEAN default false,"
					+ "created INTEGER,"
					+ "modified INTEGER"
					+ ");";
			db.execSQL(sql);
			// Row 0 is the unclassified box and row 1 the trash, both with fixed ids. Their
			// modified values lie far above and below System.currentTimeMillis(), so under the
			// default modified DESC order the unclassified box lists first and the trash last.
			sql = "INSERT INTO boxes(_id,name,icon,modified) VALUES("
					+ "0,'"
					+ context.getResources().getString(R.string.label_unclassified) + "',"
					+ R.drawable.a0_unclassified + ",32474707920000" + ");";
			db.execSQL(sql);

			sql = "INSERT INTO boxes(_id,name,icon,modified) VALUES("
					+ "1,'"
					+ context.getResources().getString(R.string.trash) + "',"
					+ R.drawable.a0_trash + ",-1" + ");";
			db.execSQL(sql);
			// entries
			sql = "CREATE TABLE " + ifNotExists + "entries" + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "_count INTEGER DEFAULT 0,"
					+ "box INTEGER,"
					+ "title TEXT,"
					+ "body BLOB,"
					+ "tags TEXT,"
					+ "encrypt BOOLEAN default false, "
					+ "created INTEGER,"
					+ "modified INTEGER"
					+ ");";
			db.execSQL(sql);
			sql = "CREATE INDEX " + ifNotExists + "idx_box ON "
					+ "entries" + "("
					+ "box" + ");";
			db.execSQL(sql);

			// triggers: keep the box and tag counters in step with entries
			sql = "CREATE TRIGGER "
					+ ifNotExists
					+ "entries_i INSERT ON "
					+ "entries"
					+ " FOR EACH ROW BEGIN"
					+ " UPDATE boxes set _count=_count+1"
					+ " WHERE _id=new.box"
					+ ";END;";
			db.execSQL(sql);

			// For example, deleting an entry whose tags are work,home quotes them to 'work,home'
			// and rewrites the commas to give 'work','home'. That decrements the tags named work
			// and home but not wor, since the pattern needs the quotes on both sides.
			sql = "CREATE TRIGGER "
					+ ifNotExists
					+ "entries_d DELETE ON "
					+ "entries"
					+ " FOR EACH ROW BEGIN"
					+ " UPDATE boxes set _count=_count-1"
					+ " WHERE _id=old.box"
					+ ";"
					+ "UPDATE tags set _count=_count-1"
					+" WHERE replace(quote(old.tags),',',\"','\") like \"%'\"||"
					+ "name" + "||\"'%\""
					+ ";"
					+ "END;";
			db.execSQL(sql);
			// Fires only when box actually changes and moves one unit of _count from the old box
			// to the new one; updates that leave box alone do not touch the counts.
			sql = "CREATE TRIGGER " + ifNotExists + "entries_u UPDATE OF "
					+ "box" + " ON "
					+ "entries" + " FOR EACH ROW WHEN new."
					+ "box" + " <> old."
					+ "box"
					+ " BEGIN" + " UPDATE "
					+ "boxes"
					+ " set _count=_count-1"
					+ " WHERE _id=old.box"
					+ ";" + "UPDATE "
					+ "boxes"
					+ " set _count=_count+1"
					+ " WHERE _id=new.box"
					+ ";"
					+ "END;";
			db.execSQL(sql);

			// tags
			sql = "CREATE TABLE "
					+ ifNotExists
					+ "tags"
					+ " (_id INTEGER PRIMARY KEY,"
					+ "_count INTEGER,"
					+ "name TEXT" + ");";
			db.execSQL(sql);
			// Together with the name lookup in TagsProvider.insert, this keeps one row per tag
			// name.
			sql = "CREATE UNIQUE INDEX"+ifNotExists +" "+ "idx_tags_name"+" ON "+"tags"+"("+
					"name"+");";
			db.execSQL(sql);
			// With no BEFORE or AFTER keyword SQLite runs triggers before the change. So when
			// entries_d decrements a tag during a delete, that entry is still in the table, and a
			// count of 1 or less means no other entry names the tag, so its row is removed.
			sql = "CREATE TRIGGER "
					+ ifNotExists
					+ "tags_u UPDATE"
					+ " OF _count"
					+ " ON "
					+ "tags"
					+ " FOR EACH ROW WHEN (select count(*) from entries where replace(quote(tags),',',\"','\") like \"%'\"||new."
					+ "name" + "||\"'%\") <= 1" +
							" BEGIN " +
							"DELETE FROM tags WHERE _id = new._id; " +
									"END;";				
			db.execSQL(sql);
			
			// attachment
			sql = "CREATE TABLE "+ifNotExists+"attachments"+" ("+
					"_id INTEGER PRIMARY KEY,"+
					"_e INTEGER NOT NULL, "+
					"t TEXT NOT NULL,"+
					"n TEXT NOT NULL,"+
					"p TEXT NOT NULL,"+
					"d INTEGER"+
					");";
			db.execSQL(sql);
			// attachment indexes
			sql = "CREATE INDEX "+ifNotExists + "idx_attachments_entry" +
					" ON "+"attachments"+"("+"_e"+");";
			db.execSQL(sql);
			sql = "CREATE INDEX "+ifNotExists + "idx_attachments_t" +
					" ON "+"attachments"+"("+"t"+");";
			db.execSQL(sql);
			sql = "CREATE INDEX "+ifNotExists + "idx_attachments_p" +
					" ON "+"attachments"+"("+"p"+");";
			db.execSQL(sql);
			sql = "CREATE INDEX "+ifNotExists + "idx_attachments_m" +
					" ON "+"attachments"+"("+"d"+");";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Leaves the database untouched when the versions already agree.
			if (oldVersion == newVersion)
				return;
			Log.d(TAG,
					"---------------Upgrading database from version "
							+ oldVersion + " to " + newVersion
							+ ", which will destroy all old data");
			String stmt;
			// Case 4 falls through to default, so every upgrade, whatever the old version, drops
			// and recreates attachments and its indexes, losing attachment rows. Boxes, entries
			// and tags keep their rows.
			switch (oldVersion) {
			case 4:
				
			default:
				stmt = "DROP INDEX IF EXISTS "+"idx_attachments_entry";
				db.execSQL(stmt);
				stmt = "DROP INDEX IF EXISTS "+"idx_attachments_t";
				db.execSQL(stmt);
				stmt = "DROP INDEX IF EXISTS "+"idx_attachments_p";
				db.execSQL(stmt);
				stmt = "DROP INDEX IF EXISTS "+"idx_attachments_m";
				db.execSQL(stmt);
				stmt = "DROP TABLE IF EXISTS "+"attachments"+";";
				db.execSQL(stmt);

				String sql = "CREATE TABLE " + ifNotExists + "attachments" + " ("
						+ "_id INTEGER PRIMARY KEY,"
						+ "_e INTEGER NOT NULL, "
						+ "t TEXT NOT NULL,"
						+ "n TEXT NOT NULL,"
						+ "p TEXT NOT NULL,"
						+ "d INTEGER" + ");";
				db.execSQL(sql);
				sql = "CREATE INDEX " + ifNotExists + "idx_attachments_entry"
						+ " ON " + "attachments" + "("
						+ "_e" + ");";
				db.execSQL(sql);
				sql = "CREATE INDEX " + ifNotExists + "idx_attachments_t"
						+ " ON " + "attachments" + "("
						+ "t" + ");";
				db.execSQL(sql);
				sql = "CREATE INDEX " + ifNotExists + "idx_attachments_p"
						+ " ON " + "attachments" + "("
						+ "p" + ");";
				db.execSQL(sql);
				sql = "CREATE INDEX " + ifNotExists + "idx_attachments_m"
						+ " ON " + "attachments" + "("
						+ "d" + ");";

				db.execSQL(sql);
			}
		}
	}
}
