/*
 * Lists the rows of the content URI that launched this activity in a grid, with each cell showing
 * a tag's name and count, sorted by name in descending order. Tapping a cell starts a view intent
 * for that tag's entries and closes this screen; the cancel button also just closes it.
 */
package com.bellevex.ibox.tags;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import com.bellevex.ibox.R;

public class TagsView extends Activity implements View.OnClickListener {
	/**
	 * Column order matters: the click handler reads "name" by its index, 2.
	 */
	private static final String[] PROJECTION = new String[] { 
		"_id",
		"_count",
		"name" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tags);

		GridView gView = (GridView) findViewById(R.id.tags_grid);

		// managedQuery ties the cursor's lifetime to this activity; SimpleCursorAdapter also needs
		// the "_id" column in the projection.
		Cursor cursor = managedQuery(getIntent().getData(), PROJECTION, null, null, "name DESC");
		cursor.moveToFirst();
		
		String[] mFrom = { "name", "_count" };
		// Each entry in mFrom is paired by position with the view in mTo: name goes to tag_name
		// and _count goes to tag_item_count.
		int[] mTo = { R.id.tag_name, R.id.tag_item_count };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.tags_item, cursor, mFrom, mTo);
		gView.setAdapter(adapter);
		
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
				Cursor c = (Cursor) adapter.getItem(position);
				Uri tagUri = ContentUris.withAppendedId(getIntent().getData(), id);
				Uri uri = Uri.withAppendedPath(tagUri, "entries");
				
				Intent eIntent = new Intent(Intent.ACTION_VIEW, uri);
				String tagName = c.getString(2);
				// The title extra is the menu_tags string, then ": ", then the tag name, for
				// example "Tags: work".
				eIntent.putExtra("box_name", new StringBuilder(getResources().getString(R.string.menu_tags)).append(": ").append(tagName).toString());
				eIntent.putExtra("tag", tagName);
				TagsView.this.startActivity(eIntent);
				
				// Finishing here means Back from the entries screen skips this grid.
				TagsView.this.finish();
			}
		});

		// Listen for button click
		Button cancel = (Button) findViewById(R.id.bt_cancel);
		cancel.setOnClickListener(this);
	}

	public void onClick(View v) {
		this.finish();
	}
}
