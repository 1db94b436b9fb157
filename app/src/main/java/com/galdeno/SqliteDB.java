/*
 * Manages the database file on storage. initDatabase makes sure the data folder exists and, when
 * the file is missing, has createDatabase copy a bundled raw resource into it. delDatabase removes
 * the file and its journal. The path and file name are public statics that DatabaseHelper reads so
 * that it opens the same file.
 */
package com.galdeno;

import android.content.Context;
import android.util.Log;

import com.melvavan.R;
import com.melvavan.util.JauntwayTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 操作SQLite数据库的类
 */
public class SqliteDB {
	public static String DATABASE_PATH = JauntwayTools.sdDir + "/Jwei/data";
	public static String DATABASE_FILENAME = "jingweidata.db3";
	/**
	 * Computed once at class load, so later changes to DATABASE_PATH or DATABASE_FILENAME do not
	 * change where initDatabase looks.
	 */
	private static String databaseFilename = DATABASE_PATH+"/" + SqliteDB.DATABASE_FILENAME;
	private final Context context;

	public SqliteDB(Context context) {
		this.context = context;
	}

	/**
	 * 首次启动APP时，初始化数据库，如果数据库不存在，创建DB的路径及文件
	 */
	public void initDatabase() {
		try {
			File myDb = null;
			// 判断数据库文件夹是否存在
			myDb = new File(DATABASE_PATH);
			// mkdir creates only the last folder level, so the parent directories must already
			// exist.
			if (!myDb.exists()) {
				// 不存在 创建该文件夹
				myDb.mkdir();
			}
			myDb = new File(databaseFilename);
			// 判断文件是否存在，不存在则执行创建数据库
			if (myDb.exists()) {
			} else {
				createDatabase(databaseFilename);
			}
		} catch (Exception ex) {
			Log.d("debug", ex.getMessage());
		}
	}

	public void createDatabase(String filename) {
		InputStream myInput = null;
		FileOutputStream myOutput = null;
		try {
			// 从raw资源读取初始数据库
			myInput = context.getResources().openRawResource(
					R.raw.jingweidata);
			myOutput = new FileOutputStream(filename);
			// Copies in 1 KB chunks until read returns no more bytes.
			byte[] buffer = new byte[1024];
			int length;
			// 读出
			while ((length = myInput.read(buffer)) > 0) {
				// 写入
				myOutput.write(buffer, 0, length);
			}
			// 清缓存
			myOutput.flush();
			// 关
			myOutput.close();
			myInput.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// 复制不完整的文件删掉，下次启动重新复制
			new File(filename).delete();
		} finally {
			// Runs after the explicit closes as well, and also closes any streams left open when
			// an exception interrupts the copy.
			JauntwayTools.closeQuietly(myOutput);
			JauntwayTools.closeQuietly(myInput);
		}
	}

	/**
	 * 删除数据库
	 * @return
	 */
	public static boolean delDatabase() {
		// Returns only the main file's deletion result, which is false when that file does not
		// exist; the -journal sibling is removed only when the main file existed.
		boolean result=false;
		File myDb = null;
		String filename = DATABASE_PATH+"/" + DATABASE_FILENAME;
		myDb = new File(filename);
		if (myDb.exists()) {
			result=myDb.delete();
			myDb = new File(filename+"-journal");
			if (myDb.exists()) {
				myDb.delete();
			}
		}
		android.util.Log.d("debug", ("删除数据库："+result));
		return result;
	}



}
