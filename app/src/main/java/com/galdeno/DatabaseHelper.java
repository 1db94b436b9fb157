/*
 * Provides one shared SQLite helper whose database file lives under SqliteDB.DATABASE_PATH, the
 * same file that SqliteDB copies from a bundled resource and deletes. onUpgrade raises a stored
 * schema version to 20 through ordered steps, each guarded by a version threshold, which add
 * columns, create tables and a view, and rebuild tables through backup copies. open lazily obtains
 * a handle, preferring a writable one, and rebinds a SqliteDAO to it. The raw-SQL methods and the
 * entity methods all reuse that handle. SQL text is built by filling {n} placeholders with
 * quote-doubled strings rather than by bound arguments.
 */
package com.galdeno;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 操作SQLite的Helper类
 */
public class DatabaseHelper extends JwDatabaseHelper {
	 /**
	  * Public and mutable: getInstance reloads it from SqliteDB.DATABASE_FILENAME, but only the
	  * value present at the first construction reaches the superclass.
	  */
	 public static  String DATABASE_NAME =SqliteDB.DATABASE_FILENAME;
	/**
	 * Target schema version passed to the base helper; raising it needs a matching oldVersion < N
	 * step in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 20;
	/**
	 * Handle shared by every query method; open replaces it when it is null or closed.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	private static DatabaseHelper mInstance = null;
	/**
	 * Bound to mSQLiteDatabase; open rebuilds it each time it obtains a new handle.
	 */
	private SqliteDAO sqliteDao=null;
	private static Context curContext=null;
	
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls only
	 * record the context and reload the name, and construction is not repeated.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		curContext=context;
		DATABASE_NAME=SqliteDB.DATABASE_FILENAME;
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context);
		}
		return mInstance;
	}

	/**
	 * 删除数据库
	 */
	public boolean deleteDatabase() {
		return SqliteDB.delDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Each block runs when the stored version is below its threshold, so the steps accumulate in
	 * order. Starting from version 15, for example, the 16, 17, 18, 19 and 20 steps run in turn
	 * and the earlier steps are skipped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("debug","Sqlite库版本号："+oldVersion+"-->"+newVersion);
		if (oldVersion < newVersion) {
			if (oldVersion < 3) { // 升级到3版本时执行以下修改
				// Rewrites the separators in every phototime one row at a time by id; for example,
				// a/b/c becomes a-b-c.
				Cursor cursor = db.rawQuery(
						"select id,phototime from t_fragmentinfo", null);
				if (cursor != null && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String phototime = cursor.getString(1);
						Log.d("debug", phototime);
						int id = cursor.getInt(0);
						phototime = phototime.replaceAll("/", "-");
						Log.d("debug", phototime);
						db.execSQL("update t_fragmentinfo set phototime=? where id=?",
								new Object[] { phototime, id });
						cursor.moveToNext();
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			if (oldVersion < 5) {// 初始到版本5时执行
				// Has its own try block: a failure here is only printed and the later steps still
				// run, unlike steps 7 to 20, whose errors are rethrown.
				try {
					String sql = "alter table t_travelsinfo add column  TravelStatus int(1) default 0";
					db.execSQL(sql);
					sql ="update t_travelsinfo set TravelStatus=0";
					db.execSQL(sql);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				if (oldVersion < 7) {// 初始到版本7时执行
					Cursor cursor = db.rawQuery(
							"select id,smallpicpath from t_fragmentinfo", null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							while (!cursor.isAfterLast()) {
								String smallpicpath = cursor.getString(1);
								// Rewrites only paths that lack a leading slash, e.g. img/x.jpg
								// becomes /img/x.jpg; rows that already start with / are left as
								// they are.
								if (!smallpicpath.substring(0, 1).equals("/")) {
									smallpicpath = "/" + smallpicpath;// 在smallpicpath前补上'/'
									int id = cursor.getInt(0);
									db.execSQL("update t_fragmentinfo set smallpicpath=? where id=?",
											new Object[] { smallpicpath, id });// update表中的数据。
								}
								cursor.moveToNext();
							}
						}
					}
					cursor.close();
					String sql = "alter table t_fragmentinfo add column  CellWifiInfo varchar ";// 增加基站信息字段
					db.execSQL(sql);
				}
				if (oldVersion < 9) {// 修改版本9可执行以下更新
					String sql = "alter table t_travelsinfo add column  TravelsTime int default 0";
					db.execSQL(sql);
				}
				if (oldVersion < 10) {// 修改版本10后执行
					// SQLite evaluates every SET expression against the row's old values, so one
					// statement swaps the pair: longitude 30, latitude 120 becomes longitude 120,
					// latitude 30.
					String sql = "update t_fragmentinfo set longitude=latitude,latitude=longitude where longitude<latitude";
					db.execSQL(sql);
				}
				if (oldVersion < 11) {// 修改版本11后执行
					// Counts the sqlite_master rows named t_destinationinfo so that the table is
					// created only when it is absent.
					Cursor cursor = db.rawQuery(
							"select  * from sqlite_master where name='t_destinationinfo'",
							null);
					int myCount = 0;
					if (cursor != null) {
						myCount = cursor.getCount();
						cursor.close();
					}
					if (myCount == 0) {
						String sql = "Create  TABLE t_destinationinfo( "
								+ "[DestCode] integer PRIMARY KEY "
								+ ",[DestName] TEXT "
								+ ",[DestFullName] TEXT "
								+ ",[DestEnglishName] TEXT "
								+ ",[DestEnglishShort] TEXT "
								+ ",[DestDesc] TEXT "
								+ ",[DestWords] TEXT "
								+ ",[DestKind] TEXT "
								+ ",[ParentDestCode] integer "
								+ ",[DestPhotoPath] TEXT "
								+ ",[DestPhotoFile] TEXT "
								+ ",[DestInfoUrl] TEXT "
								+ ",[DestHot] real DEFAULT 0 "
								+ ",[TravelsCount] integer DEFAULT 0 "
								+ ",[PhotoCount] integer DEFAULT 0 "
								+ ",[VisitorCount] integer DEFAULT 0 "
								+ ",[LongitudeList] TEXT "
								+ ",[LatitudeList] TEXT "
								+ ",[DestFlag] integer DEFAULT 0 "
								+ ",[DestAirPlace] real "
								+ ",[DestAroundRange] real "
								+ ",[DestCenterLng] real DEFAULT (0.000000) "
								+ ",[DestCenterLat] real DEFAULT (0.000000) "
								+ ",[DestStatus] integer DEFAULT 0 ) ";
						db.execSQL(sql);
					}
				}

				if (oldVersion < 12) {// 修改版本12后执行
					// The drop has no IF EXISTS, so it relies on the table existing; for databases
					// coming from below 11, the version 11 step guarantees that.
					db.execSQL("drop table  t_destinationinfo");
					String sql = "Create  TABLE t_destinationinfo( "
							+ "[DestCode] integer PRIMARY KEY "
							+ ",[DestName] TEXT "
							+ ",[DestFullName] TEXT "
							+ ",[DestEnglishName] TEXT "
							+ ",[DestEnglishShort] TEXT "
							+ ",[DestDesc] TEXT "
							+ ",[DestWords] TEXT "
							+ ",[DestKind] TEXT "
							+ ",[ParentDestCode] integer "
							+ ",[DestPhotoPath] TEXT "
							+ ",[DestPhotoFile] TEXT "
							+ ",[DestInfoUrl] TEXT "
							+ ",[DestHot] real DEFAULT 0 "
							+ ",[TravelsCount] integer DEFAULT 0 "
							+ ",[PhotoCount] integer DEFAULT 0 "
							+ ",[VisitorCount] integer DEFAULT 0 "
							+ ",[LongitudeList] TEXT "
							+ ",[LatitudeList] TEXT "
							+ ",[DestFlag] integer DEFAULT 0 "
							+ ",[DestAirPlace] real "
							+ ",[DestAroundRange] real "
							+ ",[DestCenterLng] real DEFAULT (0.000000) "
							+ ",[DestCenterLat] real DEFAULT (0.000000) "
							+ ",[DestStatus] integer DEFAULT 0 ) ";
					db.execSQL(sql);
				}
				if (oldVersion < 13) {// 修改版本13后执行
					String sql = "Create  TABLE t_travelsdetail(" + "[TravelsDetailID] int"
							+ ",[TravelsID] int" + ",[FragmentID] int"
							+ ",[PhotoDesc] varchar" + ",[PublishTime] datetime"
							+ ",[IsPublish] int DEFAULT 0"
							+ ",[UploadStatus] int DEFAULT 0, Primary Key(TravelsDetailID))";
					db.execSQL(sql);
				}
				if (oldVersion < 14) {// 修改版本14后执行
					String sql = "alter table t_travelsinfo add column  UniqueID varchar ";
					db.execSQL(sql);
				}
				if (oldVersion < 15) {// 修改版本15后执行
					String sql = "alter table t_fragmentinfo add column  locType int default -1 ";
					db.execSQL(sql);
					sql = "alter table t_fragmentinfo add column  accuracy decimal default -1 ";
					db.execSQL(sql);
					sql = "alter table t_fragmentinfo add column  UniqueID varchar ";
					db.execSQL(sql);
				}
				if (oldVersion < 16) {// 修改版本16后执行
					String sql = "alter table t_fragmentinfo add column  DestCode int default 1 ";
					db.execSQL(sql);
					sql = "alter table t_fragmentinfo add column  DestName varchar ";
					db.execSQL(sql);
				}
				if(oldVersion< 17){//修改版本17后执行
					String sql ="alter table t_fragmentinfo add column  photoWidth int default 0 ";
					db.execSQL(sql);
					sql ="alter table t_fragmentinfo add column  photoHeight int default 0 ";
					db.execSQL(sql);
					sql ="alter table t_fragmentinfo add column  photoDirection int default 0 ";
					db.execSQL(sql);
				}
				if (oldVersion < 18) {// 修改版本18后执行
					String sql = "alter table t_fragmentinfo add column  requestTimes int default 0 ";
					db.execSQL(sql);
				}
				// 通过备份表重建以下几个表，修改其ID字段类型
				if (oldVersion<19){
					//t_TravelsDetail    TravelsDetailID,TravelsID,FragmentID
					//t_fragmentinfo	ID ，FramentID
					//t_travelsinfo ServerTravelID
					//T_MemberInfo MemberNo
				try {
					// All four rebuilds share one transaction. endTransaction in the finally block
					// commits only if setTransactionSuccessful was reached, so any failing
					// statement leaves every original table in place.
					db.beginTransaction();
					String sql = "DROP TABLE IF EXISTS t_TravelsDetail_bak;";
					db.execSQL(sql);
					sql="Create TABLE t_TravelsDetail_bak("+
							"[TravelsDetailID] varchar(20) "+
							",[TravelsID] varchar(20) "+
							",[FragmentID] varchar(20) "+
							",[PhotoDesc] varchar "+
							",[PublishTime] datetime "+
							",[IsPublish] int DEFAULT 0 "+
							",[UploadStatus] int DEFAULT 0 "+
							", Primary Key(TravelsDetailID) ); ";
					db.execSQL(sql);
					// select * copies by column position, so the old table's columns must match
					// the backup's in order and count; the same holds for the three copies below.
					sql="insert into t_TravelsDetail_bak select * from t_TravelsDetail; ";
					db.execSQL(sql);
					sql="Drop Table t_TravelsDetail; ";
					db.execSQL(sql);
					// SQLite table names ignore case, so after this rename the table is still
					// reachable as t_TravelsDetail.
					sql="Alter Table t_TravelsDetail_bak Rename To t_travelsdetail; ";
					db.execSQL(sql);
					
					sql = "DROP TABLE IF EXISTS t_fragmentinfo_bak;";
					db.execSQL(sql);
					sql ="Create TABLE t_fragmentinfo_bak("+
					 "[CellWifiInfo] varchar "+
					 ",[PublishTime] datetime "+
					 ",[RealTime] datetime "+
					 ",[ID] INTEGER PRIMARY KEY AUTOINCREMENT "+
					 ",[photoName] varchar(64) "+
					 ",[MemberNo] varchar(20) "+
					 ",[PhotoType] tinyint(4) "+
					 ",[PhotoDesc] varchar(1024) "+
					 ",[PhotoTime] datetime "+
					 ",[Longitude] decimal(10,6) DEFAULT 0 "+
					 ",[Latitude] decimal(9,6) DEFAULT 0 "+
					 ",[UploadStatus] int(1) DEFAULT 0 "+
					 ",[FramentID] varchar(20) DEFAULT 0 "+
					 ",[Source] int(1) DEFAULT 0 "+
					 ",[PhotoPath] varchar(200) "+
					 ",[SmallPicPath] varchar(200) "+
					 ",[IsPublish] int(1) DEFAULT 0 "+
					 ",[OrgPhotoName] varchar(64) "+
					 ",[PhotoAddress] varchar(100) "+
					 ",[locType] int DEFAULT -1 "+
					 ",[accuracy] decimal DEFAULT -1 "+
					 ",[UniqueID] varchar(50) "+
					 ",[DestCode] int DEFAULT 1 "+
					 ",[DestName] varchar "+
					 ",[photoWidth] int DEFAULT 0 "+
					 ",[photoHeight] int DEFAULT 0 "+
					 ",[photoDirection] int DEFAULT 0 "+
					 ",[requestTimes] int DEFAULT 0 "+
					 ");";
					db.execSQL(sql);
					
					sql="insert into t_fragmentinfo_bak select * from t_fragmentinfo; ";
					db.execSQL(sql);   
					sql="Drop Table t_fragmentinfo; ";
					db.execSQL(sql);
					sql="Alter Table t_fragmentinfo_bak Rename To t_fragmentinfo; ";
					db.execSQL(sql);
					
					sql = "DROP TABLE IF EXISTS t_travelsinfo_bak;";
					db.execSQL(sql);
					sql="Create TABLE t_travelsinfo_bak(" +
							"[TravelStatus] int(1) DEFAULT 0 "+
							",[TravelsID] INTEGER PRIMARY KEY AUTOINCREMENT "+   
							",[ServerFragmentInfoID] varchar(256) "+
							",[LocalPicName] varchar "+
							",[MemberNo] varchar(20) "+
							",[travelName] varchar(50) "+
							",[TravelDesc] varchar(256) "+
							",[TravelCover] varchar(20) "+
							",[TravelCoverFrom] int(1) "+
							",[PublishTime] datetime "+
							",[PhotoCount] int(11) DEFAULT 0 "+
							",[BeginTime] datetime "+
							",[EndTime] datetime "+
							",[ServerTravelID] varchar(20) DEFAULT 0 "+
							",[IsPublish] int(1) DEFAULT 0 "+
							",[IsUpdate] int(1) DEFAULT 0 "+
							",[CoverUrl] varchar(256) "+
							",[UploadStatus] int(1) DEFAULT 0 "+
							",[TravelsTime] int DEFAULT 0 "+
							",[UniqueID] varchar(50) "+
							");";
							db.execSQL(sql);
							sql="insert into t_travelsinfo_bak select * from t_travelsinfo; ";
							db.execSQL(sql);
							sql="Drop Table t_travelsinfo; ";
							db.execSQL(sql);
							sql="Alter Table t_travelsinfo_bak Rename To t_travelsinfo; ";
							db.execSQL(sql);
					
					sql = "DROP TABLE IF EXISTS T_MemberInfo_bak;";
					db.execSQL(sql);
					sql="Create TABLE T_MemberInfo_bak("+
				    "[MemberNo] varchar(20) NOT NULL "+
				    ",[MemberID] varchar(50) NOT NULL "+
				    ",[MemberName] varchar(50) NOT NULL "+
				    ",[MemberPwd] varchar(16) NOT NULL "+
				    ",[MemberPhoto] varchar(256) "+
				    ",[MemberSign] varchar(512) "+
				    ", Primary Key(MemberNo) ); ";
					db.execSQL(sql);
					sql="insert into T_MemberInfo_bak select * from T_MemberInfo; ";
					db.execSQL(sql);
					sql="Drop Table T_MemberInfo; ";
					db.execSQL(sql);
					sql="Alter Table T_MemberInfo_bak Rename To T_MemberInfo; ";
					db.execSQL(sql);
					
					db.setTransactionSuccessful();
				}catch(Exception e){
					e.printStackTrace();
					throw e;
				}finally{
					db.endTransaction();
				}
				}
								
				// 建立v_fragmentinfo视图，t_travelsdetail表先删除，再重新建立。
				if (oldVersion < 20) {// 修改版本20后执行
					//先给fragmentinfo表加OperationType字段
					String sql = "alter table t_fragmentinfo add column  OperationType int default 0 ";
					// The column is added before the view is created because the view selects
					// a.OperationType.
					db.execSQL(sql);
					// Joins fragments to detail rows where UniqueID equals FragmentID; a fragment
					// without a detail row does not appear in the view.
					sql="CREATE VIEW v_fragmentinfo AS select b.TravelsID,b.IsPublish,b.PublishTime,b.PhotoDesc,b.UploadStatus ,"+
							"a.UploadStatus as fragmentUploadStatus,"+
							" a.CellWifiInfo, a.RealTime, a.ID,a.photoName,a.MemberNo, a.PhotoType,a.PhotoTime,a.Longitude ,"+ 
							" a.Latitude,a.FramentID , a.Source, a.PhotoPath,a.SmallPicPath, a.OrgPhotoName, a.PhotoAddress ," +
							"a.locType,a.accuracy ,a.UniqueID, a.DestName, a.DestCode, a.photoWidth, a.photoHeight,a.photoDirection ,a.OperationType " +
							"from t_fragmentinfo a,t_travelsdetail b where a.uniqueid=b.FragmentID";
					db.execSQL(sql);
					
					// 先直接删除，再建表。
					db.execSQL("drop table IF EXISTS t_travelsdetail");
					sql = "Create  TABLE t_travelsdetail(" + "[TravelsDetailID] int"
							+ ",[TravelsID] int" + ",[FragmentID] int"
							+ ",[PhotoDesc] varchar" + ",[PublishTime] datetime"
							+ ",[IsPublish] int DEFAULT 0"
							+ ",[UploadStatus] int DEFAULT 0, Primary Key(TravelsDetailID))";
					db.execSQL(sql);
				}
				
			} catch (Exception ex) {
				// 升级失败时不记录新版本：整个升级回滚，下次打开时重新升级
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Falls back to getReadableDatabase when getting a writable handle throws.
	 */
	public SQLiteDatabase open() {

		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
			try {
				mSQLiteDatabase = getWritableDatabase();
			} catch (Exception ex) {
				mSQLiteDatabase = getReadableDatabase();
			}
			// Rebinds the DAO so the entity methods use the handle just obtained.
			sqliteDao=new SqliteDAO(mSQLiteDatabase);
		}
		return mSQLiteDatabase;
	}

	/**
	 * Runs a non-query after placeholder substitution; on failure it logs the substituted SQL and
	 * rethrows the original exception.
	 */
	public void excuteSql(String sql, String[] data) throws Exception {
		String mSql=creatSql(sql, data);
		try{
			if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
				open();
			}
			mSQLiteDatabase.execSQL(mSql);
		}catch (Exception ex){
			android.util.Log.d("debug", mSql);
			throw ex;
		}
	}


	/**
	 * Returns null instead of throwing when opening or querying fails, and logs the unfilled
	 * template. The caller owns any returned cursor and must close it.
	 */
	public Cursor excuteSelect(String sql, String[] data) {
		String mSql=creatSql(sql, data);
		Cursor mCursor = null;
		try {
			if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
				open();
			}
			mCursor = mSQLiteDatabase.rawQuery(mSql, null);
		} catch (Exception ex) {
			android.util.Log.d("", sql);
			ex.printStackTrace();
		}
		return mCursor;
	}

	/**
	 * Replaces each {n} with data[n] after doubling single quotes. For example, a='{0}' and b={1}
	 * with O'Neil and 5 gives a='O''Neil' and b=5. An index past the array end leaves {n} as
	 * written, a null data returns sql unchanged, and a null element throws.
	 */
	public String creatSql(String sql, String[] data) {
		if (data != null) {
			// 一次替换全部占位符，值里出现的"{n}"不再被替换
			Matcher matcher = Pattern.compile("\\{(\\d+)\\}").matcher(sql);
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				int i = Integer.parseInt(matcher.group(1));
				String ndata = i < data.length ? data[i].replace("'", "''") : matcher.group();
				// quoteReplacement keeps $ and backslash in the values literal, so they are not
				// read as group references.
				matcher.appendReplacement(result, Matcher.quoteReplacement(ndata));
			}
			matcher.appendTail(result);
			sql = result.toString();
		}
		return sql;
	}

	
	/**
	 * Points the helper at the file that SqliteDB copies and deletes instead of the default
	 * location.
	 */
	@Override
	public File getDatabasePath(String dbName){
		return new File(SqliteDB.DATABASE_PATH+"/"+dbName);
	}
	/**
	 * Inserts when no row has the entity's primary key, otherwise updates that row. If neither the
	 * DAO nor the handle exists yet, sqliteDao stays null, so open must have been called first.
	 */
	public <T> T insertOrUpdateEntity(T entity){
		if(sqliteDao==null&&mSQLiteDatabase!=null){
			if(!mSQLiteDatabase.isOpen()){
				open();
			}
			sqliteDao=new SqliteDAO(mSQLiteDatabase);
		}
		Object obj=sqliteDao.loadByPrimaryKey(entity);
		if(	obj==null){
			entity=sqliteDao.insert(entity,false);
		}else{
			updateEntity(entity);
		}
		return entity;
	}
	
	/**
	 * 按主键更新实体,如不存在则失败.
	 * @param entity
	 */
	
	public int updateEntity(Object entity) {
		if (sqliteDao == null && mSQLiteDatabase != null) {
			if (!mSQLiteDatabase.isOpen()) {
				open();
			}
			sqliteDao = new SqliteDAO(mSQLiteDatabase);
		}
		// Returns whatever SqliteDAO.updateByPrimaryKey reports, under the same open-first
		// precondition as insertOrUpdateEntity.
		return sqliteDao.updateByPrimaryKey(entity);
	}
}
