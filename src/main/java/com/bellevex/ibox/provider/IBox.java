/*
 * Defines the contract shared by the provider handlers and their callers: one authority, plus a
 * nested class per table. Each nested class holds its table name, content URI, list and item MIME
 * types, column names, default sort order, projections and column indexes. The handlers build
 * their where clauses, projection maps and notifications from these names. The column indexes are
 * positions inside the matching projection arrays, so they hold only while those arrays keep their
 * order.
 */
package com.bellevex.ibox.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

final public class IBox{

	public static final String AUTHORITY = "com.bellevex.ibox.provider";
    public static final String VERSION = "1.0.10";
    public static final int BUILD = 1;

    /**
	 * Boxes table
	 */
	final public static class Boxes implements BaseColumns {
        // This class cannot be instantiated
        private Boxes() {}

		public static final String TABLE_NAME = "boxes";

		/**
		 * EntriesProvider notifies this URI after every entry delete and insert.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.sbeq.box";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.sbeq.box";
		/**
		 * Sorts boxes by MODIFIED_DATE, newest first.
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";
		public static final String NAME = "name";
		public static final String MODIFIED_DATE = "modified";
		public static final String CREATED_DATE = "created";
		public static final String ICON = "icon";
		public static final String IS_ENCRYPT = "encrypt";

		/**
		 * PROJECTION_ALL repeats PROJECTION's five columns in the same order and appends the two
		 * dates, so indexes 0 to 4 work with either array.
		 */
		public static final String[] PROJECTION = new String[] { _ID, _COUNT,
				NAME, ICON, IS_ENCRYPT };
		public static final String[] PROJECTION_ALL = new String[] {_ID, _COUNT,
			NAME, ICON, IS_ENCRYPT, CREATED_DATE, MODIFIED_DATE };
		/**
		 * Indexes 0 to 4 follow the order of PROJECTION. Indexes 5 and 6 are valid only with
		 * PROJECTION_ALL.
		 */
		public static final int COLUMN_INDEX_ID = 0;
		public static final int COLUMN_INDEX_COUNT = 1;
		public static final int COLUMN_INDEX_NAME = 2;
		public static final int COLUMN_INDEX_ICON = 3;
		public static final int COLUMN_INDEX_IS_ENCRYPT = 4;
		public static final int COLUMN_INDEX_MODIFIED_DATE = 6;
		public static final int COLUMN_INDEX_CREATE_DATE = 5;
	}

	final public static class Entries implements BaseColumns {
        // This class cannot be instantiated
        private Entries() {}

		public static final String TABLE_NAME = "entries";

		/**
		 * Entry URIs sit under the boxes path. This one matches EntriesProvider's ENTRIES code,
		 * and appending an id gives the ENTRY_ID form.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/boxes/" + TABLE_NAME);

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.sbeq.entry";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.sbeq.entry";
		public static final String DEFAULT_SORT_ORDER = "modified DESC";
		public static final String BOX = "box";
		public static final String TITLE = "title";
		public static final String MODIFIED_DATE = "modified";
		public static final String CREATED_DATE = "created";
		public static final String ATTACHED = "attached";
		public static final String BODY = "body";
		public static final String TAGS = "tags";
		public static final String IS_ENCRYPT = "encrypt";

		public static final String[] PROJECTION = new String[] { _ID, BOX,
				TITLE, TAGS, IS_ENCRYPT, MODIFIED_DATE };
		public static final String[] PROJECTION_ALL = new String[] { _ID, BOX,
			TITLE, TAGS, IS_ENCRYPT, MODIFIED_DATE, CREATED_DATE, BODY };
		/**
		 * Indexes 0 to 5 follow PROJECTION. CREATED and BODY, at 6 and 7, exist only in
		 * PROJECTION_ALL, which extends PROJECTION in the same order.
		 */
		public static final int COLUMN_INDEX_ID = 0;
		public static final int COLUMN_INDEX_BOX = 1;
		public static final int COLUMN_INDEX_TITLE = 2;
		public static final int COLUMN_INDEX_TAGS = 3;
		public static final int COLUMN_INDEX_IS_ENCRYPT = 4;
		public static final int COLUMN_INDEX_MODIFIED = 5;
		public static final int COLUMN_INDEX_CREATED = 6;
		public static final int COLUMN_INDEX_BODY = 7;
	}

	final public static class Attachments implements BaseColumns {

		public static final String defaultStorePath = "/sdcard/ibox/";
		public static final String TABLE_NAME = "attachments";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.sbeq.ibox.attachments";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.sbeq.ibox.attachment";
		/**
		 * Equal to MODIFIED, so attachments sort by modification time in SQL's default ascending
		 * order.
		 */
		public static final String DEFAULT_SORT_ORDER = "d";
		public static final String NAME = "n";
		public static final String PATH = "p";
		public static final String TYPE = "t";
		public static final String MODIFIED = "d";
		/**
		 * Links an attachment to its entry. AttachmentProvider fills it from the URI when an
		 * insert omits it.
		 */
		public static final String ENTRY_ID = "_e";

		public static final String[] PROJECTION = { _ID, ENTRY_ID, TYPE, NAME,
				PATH, MODIFIED };
		public static final int COLUMN_INDEX_ID = 0;
		public static final int COLUMN_INDEX_ENTRY = 1;
		public static final int COLUMN_INDEX_TYPE = 2;
		public static final int COLUMN_INDEX_NAME = 3;
		public static final int COLUMN_INDEX_PATH = 4;
		public static final int COLUMN_INDEX_MODIFIED = 5;
	}

	final public static class Tags implements BaseColumns {

		public static final String TABLE_NAME = "tags";

		/**
		 * EntriesProvider passes this URI to TagsProvider.insert when it stores tag names during a
		 * single-entry update.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.sbeq.tag";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.sbeq.tag";
		public static final String DEFAULT_SORT_ORDER = "name DESC";
		public static final String NAME = "name";

		public static final String[] PROJECTION_ALL = new String[] {_ID, _COUNT, NAME };
	}

}
