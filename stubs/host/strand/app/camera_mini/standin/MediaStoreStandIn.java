// Stand-in for the system's media provider (host): MediaStore's "media" authority with rows kept in
// memory, one table per content URI. Insert, query (null or given projection; a selection
// "column = ?") and delete by row URI, which deletes the row's file too. Like the host, which
// indexes every file on shared storage (also files renamed or copied there through the file
// system), a "_data = ?" query for an existing file with no row in that table adds its row first.
package strand.app.camera_mini.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaStoreStandIn extends ContentProvider {
    private final Map<Uri, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri, key -> new ArrayList<>());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        if ("_data = ?".equals(selection) && new File(selectionArgs[0]).isFile()
                && table(uri).stream().noneMatch(row -> selectionArgs[0].equals(row.getAsString("_data")))) {
            ContentValues row = new ContentValues();
            row.put("_data", selectionArgs[0]);
            insert(uri, row);
        }
        for (ContentValues row : table(uri)) {
            // Only a single "column = ?" selection is understood, compared as a string against the
            // first argument, and sortOrder is ignored, so rows come back in insertion order.
            if (selection == null || String.valueOf(selectionArgs[0]).equals(row.getAsString(selection.split("=")[0].trim()))) {
                rows.add(row);
            }
        }
        String[] columns = projection;
        if (columns == null) {
            Set<String> names = new LinkedHashSet<>();
            names.add("_id");
            names.add("_data");
            for (ContentValues row : rows) {
                names.addAll(row.keySet());
            }
            columns = names.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored here; only the id at the end of a row URI
        // picks the row.
        long id = ContentUris.parseId(uri);
        String path = uri.getPath();
        Uri tableUri = uri.buildUpon().path(path.substring(0, path.lastIndexOf('/'))).build();
        for (Iterator<ContentValues> it = table(tableUri).iterator(); it.hasNext(); ) {
            ContentValues row = it.next();
            if (row.getAsLong("_id") == id) {
                it.remove();
                String data = row.getAsString("_data");
                if (data != null) {
                    new File(data).delete();
                }
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
