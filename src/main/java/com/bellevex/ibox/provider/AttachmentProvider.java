package com.bellevex.ibox.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.bellevex.ibox.provider.IBox.Attachments;

/**
 * Handles attachment rows of a single entry. The matcher it registers into is static and shared
 * with the other providers, so codes 1 and 2 here must stay distinct from theirs.
 */
public class AttachmentProvider extends BasicProvider {

	private Context context;

	private static final int ATTACHMENT_ID = 1;
	private static final int ENTRY_ATTACHMENTS = 2;

	public AttachmentProvider(Context cxt) {
		context = cxt;
		mapProjection(Attachments._ID, Attachments._ID)
				.mapProjection(Attachments.NAME, Attachments.NAME)
				.mapProjection(Attachments.PATH, Attachments.PATH)
				.mapProjection(Attachments.MODIFIED, Attachments.MODIFIED)
				.mapProjection(Attachments.ENTRY_ID, Attachments.ENTRY_ID)
				.mapProjection(Attachments.TYPE, Attachments.TYPE);
		// Each code is registered under two URI shapes, one with and one without a leading
		// "boxes/#". An item is "parts/#", the URI insert returns.
		addMatcher(
				IBox.AUTHORITY,
				"entries/#/parts/#",
				ATTACHMENT_ID)
				.addMatcher(
						IBox.AUTHORITY,
						"boxes/#/entries/#/parts/#",
						ATTACHMENT_ID)
				.addMatcher(
						IBox.AUTHORITY,
						"entries/#/parts",
						ENTRY_ATTACHMENTS)
				.addMatcher(
						IBox.AUTHORITY,
						"boxes/#/entries/#/parts",
						ENTRY_ATTACHMENTS);
	}

	@Override
	public int delete(Uri uri, SQLiteDatabase db, String selection,
			String[] selectionArgs) {
		return db.delete(Attachments.TABLE_NAME, where(uri, selection), args(uri, selectionArgs));
	}

	/**
	 * The row (item URI) or the entry's rows (list URI) the URI names, ANDed with the caller's
	 * clause; the id goes first in {@link #args}.
	 */
	private String where(Uri uri, String selection) {
		String finalWhere = TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")";
		switch (matcher.match(uri)) {
		case ATTACHMENT_ID:
			return Attachments._ID + "=?" + finalWhere;
		case ENTRY_ATTACHMENTS:
			return Attachments.ENTRY_ID + "=?" + finalWhere;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The attachment's id (item URI) or the entry's (list URI), then the caller's arguments.
	 */
	private String[] args(Uri uri, String[] selectionArgs) {
		return withId(matcher.match(uri) == ATTACHMENT_ID ? uri.getLastPathSegment() : entryId(uri), selectionArgs);
	}

	/**
	 * The entry's id, the segment before "parts" in both URI shapes.
	 */
	private static String entryId(Uri uri) {
		return uri.getPathSegments().get(uri.getPathSegments().size() - 2);
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case ATTACHMENT_ID:
			return IBox.Attachments.CONTENT_ITEM_TYPE;

		case ENTRY_ATTACHMENTS:
			return IBox.Attachments.CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, SQLiteDatabase db, ContentValues initialValues) {

		// The time is read once, so every default in this insert uses the same timestamp.
		Long now = Long.valueOf(System.currentTimeMillis());

		// Make sure that the fields are all set
		ContentValues values;
		if (initialValues != null) {
			// Defaults are added to a copy, so the caller's ContentValues are left unchanged.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if (values.containsKey(Attachments.ENTRY_ID) == false) {
			// If the values don't name an entry, it comes from the URI: "entries/5/parts" and
			// "boxes/0/entries/5/parts" give "5".
			values.put(Attachments.ENTRY_ID, entryId(uri));
		}

		if (values.containsKey(Attachments.MODIFIED) == false) {
			values.put(Attachments.MODIFIED, now);
		}

		long rowId = db.insert(IBox.Attachments.TABLE_NAME, null, values);
		// The new row id is appended to the request URI, so row 12 under "entries/5/parts" becomes
		// "entries/5/parts/12". A failed insert returns -1, and the URI then ends in "/-1".
		Uri partUri = ContentUris.withAppendedId(uri, rowId);
		context.getContentResolver().notifyChange(partUri, null);
		return partUri;
	}

	@Override
	public boolean match(Uri uri) {
		int rlt = matcher.match(uri);
		// Only this provider's two codes count as a match, even though the shared matcher also
		// knows the other providers' paths.
		return rlt == ATTACHMENT_ID || rlt == ENTRY_ATTACHMENTS;
	}

	@Override
	public Cursor query(SQLiteDatabase db, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(IBox.Attachments.TABLE_NAME);
		qb.setProjectionMap(projectionMap);

		// Default sort order if none specified
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = Attachments.DEFAULT_SORT_ORDER;
		}

		switch (matcher.match(uri)) {
		case ATTACHMENT_ID:
			qb.appendWhere(Attachments._ID + "="
					+ uri.getLastPathSegment()); // get the attachment's id
			break;
		case ENTRY_ATTACHMENTS:
			qb.appendWhere(Attachments.ENTRY_ID + "="
					+ entryId(uri));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		return c;
	}

	@Override
	public int update(SQLiteDatabase db, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int count = db.update(Attachments.TABLE_NAME, values, where(uri, selection), args(uri, selectionArgs));
		context.getContentResolver().notifyChange(uri, null);
		return count;
	}
}
