package stubs.host;

/*
 * Stand-in for the SIM card's phone book (authority "icc", content://icc/adn), for the launcher and the
 * tests only: an in-memory list of names and numbers. A query gives the columns name, number and _id
 * (like Android's own SIM provider, it ignores the selection); an insert takes the values "tag" and
 * "number" and answers content://icc/adn/<_id>. Register it with
 * Robolectric.setupContentProvider(SimProviderStub.class, "icc"); without it there is no SIM.
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimProviderStub extends ContentProvider
{
	private static final String[] COLUMNS = { "name", "number", "_id" };

	/** One {name, number} per SIM record; the record's _id is its position. */
	private final ArrayList<String[]> records = new ArrayList<String[]>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	private static void checkUri(Uri uri)
	{
		if (!"adn".equals(uri.getLastPathSegment()) || uri.getPathSegments().size() != 1)
			throw new IllegalArgumentException("Unknown URL " + uri);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		checkUri(uri);
		String[] columns = projection == null ? COLUMNS : projection;
		List<String> known = Arrays.asList(COLUMNS);
		MatrixCursor cursor = new MatrixCursor(columns, records.size());
		for (int i = 0; i < records.size(); i++)
		{
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++)
			{
				int index = known.indexOf(columns[c]);
				if (index < 0)
					throw new IllegalArgumentException("Unknown column " + columns[c]);
				row[c] = index == 2 ? Integer.valueOf(i) : records.get(i)[index];
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		checkUri(uri);
		String tag = values == null ? null : values.getAsString("tag");
		String number = values == null ? null : values.getAsString("number");
		// A SIM record needs a name or a number; as the real provider, a failed insert answers null.
		if (TextUtils.isEmpty(tag) && TextUtils.isEmpty(number))
			return null;
		records.add(new String[] { tag == null ? "" : tag, number == null ? "" : number });
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, Integer.toString(records.size() - 1));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("The app does not update SIM records");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("The app does not delete SIM records");
	}

	@Override
	public String getType(Uri uri)
	{
		return "vnd.android.cursor.dir/sim-contact";
	}
}
