// Stand-in for Android's media store provider (Robolectric has none): the host registers it under
// the authority "media" and inserts the image files the phone holds ("_data" is the path); a query
// on MediaStore.Images.Media.EXTERNAL_CONTENT_URI answers the asked columns of those files, read
// from the file (size, dates, EXIF position and orientation), filtered by a "COLUMN>number"
// selection such as DATE_MODIFIED>n.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<String, Long> added = new LinkedHashMap<String, Long>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        added.put(path, System.currentTimeMillis() / 1000);
        return Uri.withAppendedPath(uri, String.valueOf(added.size()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String column = null;
        long minimum = 0;
        if (selection != null && selection.contains(">")) {
            column = selection.substring(0, selection.indexOf('>')).trim();
            minimum = Long.parseLong(selection.substring(selection.indexOf('>') + 1).trim());
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<String, Long> entry : added.entrySet()) {
            Map<String, Object> row = row(new File(entry.getKey()), entry.getValue());
            if (column != null && ((Number) row.get(column.toLowerCase())).longValue() <= minimum) {
                continue;
            }
            List<Object> values = new ArrayList<Object>();
            for (String name : projection) {
                values.add(row.get(name.toLowerCase()));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Map<String, Object> row(File file, long dateAdded) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                row.put(MediaStore.Images.ImageColumns.LATITUDE, (double) latLong[0]);
                row.put(MediaStore.Images.ImageColumns.LONGITUDE, (double) latLong[1]);
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        row.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
