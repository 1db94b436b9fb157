/*
 * Opens one SQLite database file, keeps the handle cached, and brings its schema up to the target
 * version on the first writable open. getWritableDatabase opens or creates the file, then runs
 * onCreate or onUpgrade and stores the new version, all inside one transaction. It caches the
 * handle in the database field. getReadableDatabase falls back to a read-only open when the
 * writable open throws SQLiteException, and close drops the cached handle so the next getter opens
 * the file again. All three methods are synchronized on the helper and share that one field.
 */
package com.galdeno;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * 打开数据库的Helper基类：数据库文件由getDatabasePath(name)给出，子类可改变其位置。
 * 版本为0的库执行onCreate，较低版本执行onUpgrade，之后记下新版本。
 */
public abstract class JwDatabaseHelper {
	private final Context context;
	private final String name;
	private final CursorFactory factory;
	private final int version;
	/**
	 * Cached handle: null until the first successful open, and null again after close.
	 */
	private SQLiteDatabase database = null;

	public JwDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	public File getDatabasePath(String dbName) {
		return context.getDatabasePath(dbName);
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		// Only a handle that is still open and writable is reused, so one left by the read-only
		// fallback is replaced by a new writable open here.
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			return database;
		}
		File file = getDatabasePath(name);
		// openOrCreateDatabase needs the parent folder to exist, so the folder is created first.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, factory);
		try {
			int oldVersion = db.getVersion();
			// A stored version equal to or above the target skips both callbacks entirely.
			if (oldVersion < version) {
				db.beginTransaction();
				try {
					if (oldVersion == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, oldVersion, version);
					}
					// The version is written inside the same transaction, so a failing callback
					// leaves both the schema and the stored version unchanged. For example, stored
					// 2 and target 3 runs onUpgrade(db, 2, 3) and then stores 3.
					db.setVersion(version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (RuntimeException e) {
			// The new handle is closed before rethrowing, so a failed create or upgrade leaves no
			// open handle and the database field keeps its previous value.
			db.close();
			throw e;
		}
		database = db;
		return db;
	}

	public synchronized SQLiteDatabase getReadableDatabase() {
		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			database = SQLiteDatabase.openDatabase(getDatabasePath(name).getPath(), factory,
					SQLiteDatabase.OPEN_READONLY);
			return database;
		}
	}

	public synchronized void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
		// The field is cleared even when the handle was already closed, so the next getter always
		// opens the file afresh.
		database = null;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
