/*
 * Stand-in for Android's media store, a content provider of the host that is not rebuilt here; on
 * the test class path only. Registered under MediaStore.AUTHORITY, it keeps rows in memory: insert
 * into a table's URI gives the row's URI (the table's URI and a new id), and a query of that URI
 * returns the row's columns that the projection asks for; a URI with no row gives no rows.
 */
package de.fenvolin.android.lw.cits;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

	private final Map<Uri, ContentValues> rows = new HashMap<Uri, ContentValues>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri table, ContentValues values) {
		Uri row = ContentUris.withAppendedId(table, nextId++);
		rows.put(row, new ContentValues(values));
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		ContentValues row = rows.get(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		if (row == null) {
			return cursor;
		}
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			values[i] = row.get(projection[i]);
		}
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
