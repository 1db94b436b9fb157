/*
 * Test helpers over the app's own DatabaseHelper singleton on the Robolectric application, so
 * tests see the same rows the app writes. rows reads a query into maps, value takes its first
 * cell, and exec runs a statement.
 */
package com.melvavan;

import android.database.Cursor;

import com.galdeno.DatabaseHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Reads and writes the app's database as the tests need. */
public class Db {
    public static List<Map<String, String>> rows(String sql, String... args) {
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).open().rawQuery(sql, args);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        while (cursor.moveToNext()) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // REAL cells go through getDouble, so a stored 35.6762 reads back as "35.6762".
                // Every other type comes from getString, NULL as null. LinkedHashMap keeps the
                // columns in query order.
                row.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                        ? String.valueOf(cursor.getDouble(i)) : cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public static String value(String sql, String... args) {
        List<Map<String, String>> rows = rows(sql, args);
        // Returns the first column of the first row, or null when there are no rows; a NULL cell
        // also gives null, so the two cases look the same. A count query gives text such as "8".
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    public static void exec(String sql, Object... args) {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).open().execSQL(sql, args);
    }
}
