/*
 * Serves the entries table for the shared content provider. The constructor maps entry columns and
 * registers entry URIs on the matcher shared through BasicProvider: all entries, one entry, a
 * box's or a tag's entries, one entry under a box or a tag, and search suggestions. Every
 * operation switches on the code that matcher returns and reads box, tag and entry ids from fixed
 * path segments. An entry belongs to a tag when the tag's name appears in the entry's
 * comma-separated tags text. Updating a single entry first inserts its tag names through
 * TagsProvider in the same transaction, and each write notifies the content resolver.
 */
package com.bellevex.ibox.provider;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bellevex.ibox.provider.IBox.Boxes;
import com.bellevex.ibox.provider.IBox.Entries;
import com.bellevex.ibox.provider.IBox.Tags;

import java.util.HashMap;
import java.util.Map;

public class EntriesProvider extends BasicProvider {

	/**
	 * Supplies the content resolver used for change notifications after each write.
	 */
	private Context context;

    final static String TAG = "EntriesProvider";

    private static final String ENTRIES_TABLE_NAME = "entries";
	/**
	 * Codes 20 to 27 stay apart from the codes other handlers register, such as
	 * AttachmentProvider's 1 and 2, because all handlers add to one static matcher.
	 */
	static final int ENTRIES = 20;
	static final int ENTRY_ID = 21;
	static final int BOX_ENTRIES = 22;
	static final int BOX_ENTRY_ID = 23;
	static final int TAG_ENTRIES = 24;
	static final int TAG_ENTRY_ID = 25;
    private static final int SEARCH_SUGGEST = 26;
    private static final int SHORTCUT_REFRESH = 27;

    /**
     * Columns of the search-suggestion cursor, filled in this order: entry id, box icon, title,
     * box name with tags, and the entry's item URI.
     */
    private static final String[] COLUMNS = {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    /**
     * The entries that carry the tag whose id is the first argument: the tag's name is one of the
     * entry's comma-separated tags, matched as in the TAG_ENTRIES query.
     */
    private static final String IN_TAG = Entries._ID + " IN (SELECT e._id FROM " + ENTRIES_TABLE_NAME
            + " e JOIN tags t ON (replace(quote(e.tags),',',\"','\") LIKE \"%'\"||t.name||\"'%\")"
            + " WHERE t._id=?)";
	
	/**
	 * Each projection key maps to itself, so callers use the real column names. The registered
	 * paths fix the segment positions used later: in "boxes/3/entries/7" the box id is segment 1
	 * and the entry id is segment 3.
	 */
	public EntriesProvider(Context cxt) {
		context = cxt;
		mapProjection(BaseColumns._ID, BaseColumns._ID)
		.mapProjection(Entries.BOX, Entries.BOX)
		.mapProjection(Entries._COUNT, Entries._COUNT)
		.mapProjection(Entries.TITLE, Entries.TITLE)
		.mapProjection(Entries.BODY, Entries.BODY)
		.mapProjection(Entries.TAGS, Entries.TAGS)
		.mapProjection(Entries.IS_ENCRYPT, Entries.IS_ENCRYPT)
		.mapProjection(Entries.CREATED_DATE, Entries.CREATED_DATE)
		.mapProjection(Entries.MODIFIED_DATE, Entries.MODIFIED_DATE);

		addMatcher(
				IBox.AUTHORITY,
				"boxes/" + ENTRIES_TABLE_NAME,
				ENTRIES)
				.addMatcher(
						IBox.AUTHORITY,
						"boxes/" + ENTRIES_TABLE_NAME + "/#",
						ENTRY_ID)
				.addMatcher(
						IBox.AUTHORITY,
						"boxes/#/" + ENTRIES_TABLE_NAME,
						BOX_ENTRIES)
				.addMatcher(
						IBox.AUTHORITY,
						"boxes/#/" + ENTRIES_TABLE_NAME + "/#",
						BOX_ENTRY_ID)
				.addMatcher(
						IBox.AUTHORITY,
						"tags/#/" + ENTRIES_TABLE_NAME,
						TAG_ENTRIES)
				.addMatcher(
						IBox.AUTHORITY,
						"tags/#/" + ENTRIES_TABLE_NAME + "/#",
						TAG_ENTRY_ID)
				.addMatcher(
						IBox.AUTHORITY,
						"search_suggest_query",
						SEARCH_SUGGEST)
				.addMatcher(
						IBox.AUTHORITY,
						"search_suggest_query/*",
						SEARCH_SUGGEST);
	}

	@Override
	public String getType(Uri uri) {

		switch (matcher.match(uri)) {
		case BOX_ENTRIES:
		case TAG_ENTRIES:
		case ENTRIES:
			return Entries.CONTENT_TYPE;

		case ENTRY_ID:
		case BOX_ENTRY_ID:
		case TAG_ENTRY_ID:
			return Entries.CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, SQLiteDatabase db, String where, String[] whereArgs) {
		int count;
		String finalWhere;
		String rowId;
		// An empty clause adds nothing. Otherwise it is ANDed after the URI's own condition, so
		// "title=?" becomes " AND (title=?)".
		if(TextUtils.isEmpty(where)){
			finalWhere = "";
		}else{
			finalWhere = " AND (" + where + ")";
		}
		switch(matcher.match(uri)){
		case BOX_ENTRIES:
			// Segment 1 is the box id in "boxes/#/entries". The # wildcard matches only digits, so
			// the concatenated value is a number.
			rowId = uri.getPathSegments().get(1);
			count = db.delete(
					ENTRIES_TABLE_NAME,
					Entries.BOX + "=" + rowId + finalWhere,
					whereArgs
				);
			break;
		case BOX_ENTRY_ID:
		case TAG_ENTRY_ID:
			// Box and tag item URIs both hold the entry id at segment 3, so the box or tag id in
			// the URI does not narrow which row is deleted.
			rowId = uri.getPathSegments().get(3);
			count = db.delete(
					ENTRIES_TABLE_NAME,
					Entries._ID + "=" + rowId + finalWhere,
					whereArgs
				);
			break;
		case TAG_ENTRIES:
			rowId = uri.getPathSegments().get(1);
			// The tag id becomes the first argument, for the ? inside IN_TAG, and the caller's
			// arguments follow in the order of the caller's clause.
			count = db.delete(
					ENTRIES_TABLE_NAME,
					IN_TAG + finalWhere,
					withId(rowId, whereArgs)
				);
			break;
		case ENTRIES:
			// The caller's clause is used unchanged, so a null or empty clause deletes every
			// entry.
			count = db.delete(
					ENTRIES_TABLE_NAME,
					where,
					whereArgs
				);
			break;
		case ENTRY_ID:
			rowId = uri.getPathSegments().get(2);
			count = db.delete(
					ENTRIES_TABLE_NAME,
					Entries._ID + "=" + rowId + finalWhere,
					whereArgs
				);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Every delete case notifies the boxes URI rather than the URI it was given.
		context.getContentResolver().notifyChange(Boxes.CONTENT_URI, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, SQLiteDatabase db,
			ContentValues initialValues) {

		Long now = Long.valueOf(System.currentTimeMillis());

		// Make sure that the fields are all set
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if (values.containsKey(Entries.BOX) == false) {
			// If no box is given, segment 1 of "boxes/3/entries" gives "3"; any other URI gives box 0.
			values.put(Entries.BOX, matcher.match(uri) == BOX_ENTRIES ? uri.getPathSegments().get(1) : "0");
		}

		if (values.containsKey(Entries.CREATED_DATE) == false) {
			values.put(Entries.CREATED_DATE, now);
		}

		// A missing title is filled from the platform's untitled string.
		if (values.containsKey(Entries.TITLE) == false) {
			Resources r = Resources.getSystem();
			values.put(Entries.TITLE, r.getString(android.R.string.untitled));
		}

		long rowId = db.insert(ENTRIES_TABLE_NAME, null, values);
		// The new row id is appended to the URI used: "boxes/3/entries" with row 12 gives
		// "boxes/3/entries/12", which matches BOX_ENTRY_ID.
		Uri entriesUri = ContentUris.withAppendedId(uri, rowId);
		context.getContentResolver().notifyChange(Boxes.CONTENT_URI, null);
		context.getContentResolver().notifyChange(entriesUri, null);
		return entriesUri;
	}

	@Override
	public boolean match(Uri uri) {
		int rlt = matcher.match(uri);
		// Because the matcher is shared, this check is what keeps the handler from claiming codes
		// registered by other handlers.
		return rlt == ENTRIES || rlt == ENTRY_ID || rlt == BOX_ENTRIES
				|| rlt == BOX_ENTRY_ID || rlt == TAG_ENTRIES || rlt == TAG_ENTRY_ID || rlt == SEARCH_SUGGEST
				|| rlt == SHORTCUT_REFRESH;
	}

	@Override
	public Cursor query(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ENTRIES_TABLE_NAME);
		qb.setProjectionMap(projectionMap);

		// Default sort order if none specified is by modification date
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = Entries.DEFAULT_SORT_ORDER;
		}

		switch (matcher.match(uri)) {
		case BOX_ENTRIES:
			qb.appendWhere(Entries.BOX + "=" + uri.getPathSegments().get(1)); // get the box's id
			break;
		case BOX_ENTRY_ID:
		case TAG_ENTRY_ID:
			qb.appendWhere(Entries._ID + "=" + uri.getPathSegments().get(3)); // get the entry's id
			break;
		case TAG_ENTRIES:
			// The join adds the tags table, which also has _id and name. So each column is
			// qualified with "e." and aliased back to its plain name, and the cursor keeps the
			// same column names as the other entry queries.
			Map<String,String> mp = new HashMap<String,String>();
			for(String t : projectionMap.keySet()){
				mp.put(t, "e."+projectionMap.get(t)+" AS " + t);
			}
			qb.setProjectionMap(mp);
			// quote wraps the tags text in single quotes and replace turns each comma into ','. So
			// "work,home" becomes 'work','home', and the pattern %'home'% matches whole names
			// only; 'homework' would not match "home".
			qb.setTables(ENTRIES_TABLE_NAME + " e join tags t on (replace(quote(e.tags),',',\"','\") like \"%'\"||t.name||\"'%\")");
			String tag = uri.getPathSegments().get(1);
			qb.appendWhere("t._id="+tag);
			break;
		case ENTRIES:
			// do nothing
			break;
		case ENTRY_ID:
			qb.appendWhere(Entries._ID + "=" + uri.getPathSegments().get(2));
			break;
        case SHORTCUT_REFRESH:
            String shortcutId = null;
            if (uri.getPathSegments().size() > 1) {
                shortcutId = uri.getLastPathSegment();
            }
            return refreshShortcut(shortcutId, projection);

        case SEARCH_SUGGEST:
        	String query = null;
            // Only "search_suggest_query/<text>" carries a query. The bare path has one segment
            // and gets an empty cursor.
            if (uri.getPathSegments().size() > 1) {
            	query = uri.getLastPathSegment().toLowerCase();
            }
        	if(query == null || "".equals(query)){
        		return new MatrixCursor(COLUMNS);
        	}
        	// sqlEscapeString wraps the pattern in single quotes and doubles any quote inside,
        	// which yields a literal such as '%ab%' pasted into the clause below.
        	query = DatabaseUtils.sqlEscapeString("%"+query+"%");
			Map<String,String> mp1 = new HashMap<String,String>();
			mp1.put(Entries._ID, "e."+Entries._ID);
			mp1.put(Entries.TAGS, "e."+Entries.TAGS);
			mp1.put(Boxes.NAME, "b."+Boxes.NAME);
			mp1.put(Boxes.ICON, "b."+Boxes.ICON);
			mp1.put(Entries.TITLE, "e."+Entries.TITLE);
			qb.setProjectionMap(mp1);
			qb.setTables(ENTRIES_TABLE_NAME + " e join "+ Boxes.TABLE_NAME+" b on (e."+Entries.BOX+" = b."+BaseColumns._ID+")");
			// Both sides are lowercased. Title and tags always take part, but the body only when
			// the entry's box has encrypt equal to 0.
			qb.appendWhere("lower(title||' '||tags) like "+query+" or (b."+Boxes.IS_ENCRYPT+" = 0 and lower("+Entries.BODY+") like "+query+")");


			// The fixed column list sets the indexes read below: 0 id, 1 title, 2 tags, 3 box
			// name, 4 box icon. The caller's projection and sort order are ignored, and the newest
			// modified entries come first.
			Cursor c1 = qb.query(db, new String[]{BaseColumns._ID, Entries.TITLE, Entries.TAGS, Boxes.NAME, Boxes.ICON}, selection, selectionArgs, null, null, "e.modified DESC");
    		MatrixCursor mc = new MatrixCursor(COLUMNS);
            while(c1 != null && c1.moveToNext()) {
            	long id = c1.getLong(0);
            	// For example, entry 12 in box Work with tags a,b gives text 2 "Work | a,b" and
            	// data ending in "boxes/0/entries/12". Box 0 does not matter there, because
            	// BOX_ENTRY_ID reads only segment 3.
            	mc.addRow(new Object[]{id, c1.getLong(4), c1.getString(1), c1.getString(3) + " | " + c1.getString(2), "content://" + IBox.AUTHORITY + "/boxes/0/" + ENTRIES_TABLE_NAME + "/" + id});
            }
            if (c1 != null) c1.close();
			return mc;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Only the cases that break out of the switch reach here, with the caller's projection,
		// selection and sort order.
		Cursor c = qb
				.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		return c;
	}

	private Cursor refreshShortcut(String shortcutId, String[] projection) {
		return null;
	}

	@Override
	public int update(SQLiteDatabase db, Uri uri, ContentValues values,
        String where, String[] whereArgs) {
        String finalWhere;

        if (!TextUtils.isEmpty(where)) {
            finalWhere = " AND (" + where + ')';
        } else {
            finalWhere = "";
        }

        int count;

        int type = matcher.match(uri);

        switch (type) {
        case BOX_ENTRIES:
            // Unlike delete, update binds the box id as the first argument instead of
            // concatenating it.
            count = db.update(ENTRIES_TABLE_NAME, values, Entries.BOX + "=?" + finalWhere,
                    withId(uri.getPathSegments().get(1), whereArgs));
            break;
        case TAG_ENTRIES:
            count = db.update(ENTRIES_TABLE_NAME, values, IN_TAG + finalWhere,
                    withId(uri.getPathSegments().get(1), whereArgs));
            break;
        case ENTRIES:
            count = db.update(ENTRIES_TABLE_NAME, values, where, whereArgs);
            break;

        case TAG_ENTRY_ID:
        case BOX_ENTRY_ID:
        case ENTRY_ID:
            String entryId;
            // Plain entry URIs hold the id at segment 2, box and tag item URIs at segment 3.
            if(type == ENTRY_ID)
            	entryId = uri.getPathSegments().get(2);
            else
            	entryId = uri.getPathSegments().get(3);
            // Tags come only from the new values. Without a tags key the text is empty, splits
            // into one empty name and inserts no tag.
            String oTags = (String) values.get(Entries.TAGS);
            if(oTags == null){
            	oTags = "";
            }
            // For example, "a,,b" splits into a, an empty piece and b. The empty piece is skipped,
            // so tags a and b are inserted.
            final String[] tags = oTags.split(",");
            ContentValues tValues = new ContentValues();
            // Tag inserts and the entry update share one transaction. If any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
            db.beginTransaction();
            try{
	            for(String tag : tags){
	            	if(!TextUtils.isEmpty(tag)){
		            	tValues.put(Tags.NAME, tag);
		            	TagsProvider.insert(Tags.CONTENT_URI, db, tValues);
	            	}
	            }
	            count = db.update(ENTRIES_TABLE_NAME, values, Entries._ID
	                + "=" + entryId + finalWhere, whereArgs);
	            db.setTransactionSuccessful();
            }finally{
            	db.endTransaction();
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Update notifies the URI it was given, whichever case ran.
        context.getContentResolver().notifyChange(uri, null);
        return count;
    }

}
