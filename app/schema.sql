-- The initial database the app copies on first start (res/raw/jingweidata, built from this file by
-- sqlite3): schema version 20, as DatabaseHelper.onUpgrade leaves it; t_destinationinfo starts
-- empty and is filled from the server.
CREATE TABLE t_fragmentinfo([CellWifiInfo] varchar ,[PublishTime] datetime ,[RealTime] datetime
 ,[ID] INTEGER PRIMARY KEY AUTOINCREMENT ,[photoName] varchar(64) ,[MemberNo] varchar(20)
 ,[PhotoType] tinyint(4) ,[PhotoDesc] varchar(1024) ,[PhotoTime] datetime
 ,[Longitude] decimal(10,6) DEFAULT 0 ,[Latitude] decimal(9,6) DEFAULT 0 ,[UploadStatus] int(1) DEFAULT 0
 ,[FramentID] varchar(20) DEFAULT 0 ,[Source] int(1) DEFAULT 0 ,[PhotoPath] varchar(200)
 ,[SmallPicPath] varchar(200) ,[IsPublish] int(1) DEFAULT 0 ,[OrgPhotoName] varchar(64)
 ,[PhotoAddress] varchar(100) ,[locType] int DEFAULT -1 ,[accuracy] decimal DEFAULT -1
 ,[UniqueID] varchar(50) ,[DestCode] int DEFAULT 1 ,[DestName] varchar ,[photoWidth] int DEFAULT 0
 ,[photoHeight] int DEFAULT 0 ,[photoDirection] int DEFAULT 0 ,[requestTimes] int DEFAULT 0
 , OperationType int default 0);

CREATE TABLE t_travelsinfo([TravelStatus] int(1) DEFAULT 0 ,[TravelsID] INTEGER PRIMARY KEY AUTOINCREMENT
 ,[ServerFragmentInfoID] varchar(256) ,[LocalPicName] varchar ,[MemberNo] varchar(20)
 ,[travelName] varchar(50) ,[TravelDesc] varchar(256) ,[TravelCover] varchar(20) ,[TravelCoverFrom] int(1)
 ,[PublishTime] datetime ,[PhotoCount] int(11) DEFAULT 0 ,[BeginTime] datetime ,[EndTime] datetime
 ,[ServerTravelID] varchar(20) DEFAULT 0 ,[IsPublish] int(1) DEFAULT 0 ,[IsUpdate] int(1) DEFAULT 0
 ,[CoverUrl] varchar(256) ,[UploadStatus] int(1) DEFAULT 0 ,[TravelsTime] int DEFAULT 0 ,[UniqueID] varchar(50));

CREATE TABLE t_travelsdetail([TravelsDetailID] int,[TravelsID] int,[FragmentID] int,[PhotoDesc] varchar
 ,[PublishTime] datetime,[IsPublish] int DEFAULT 0,[UploadStatus] int DEFAULT 0, Primary Key(TravelsDetailID));

CREATE TABLE t_destinationinfo([DestCode] integer PRIMARY KEY ,[DestName] TEXT ,[DestFullName] TEXT
 ,[DestEnglishName] TEXT ,[DestEnglishShort] TEXT ,[DestDesc] TEXT ,[DestWords] TEXT ,[DestKind] TEXT
 ,[ParentDestCode] integer ,[DestPhotoPath] TEXT ,[DestPhotoFile] TEXT ,[DestInfoUrl] TEXT
 ,[DestHot] real DEFAULT 0 ,[TravelsCount] integer DEFAULT 0 ,[PhotoCount] integer DEFAULT 0
 ,[VisitorCount] integer DEFAULT 0 ,[LongitudeList] TEXT ,[LatitudeList] TEXT ,[DestFlag] integer DEFAULT 0
 ,[DestAirPlace] real ,[DestAroundRange] real ,[DestCenterLng] real DEFAULT (0.000000)
 ,[DestCenterLat] real DEFAULT (0.000000) ,[DestStatus] integer DEFAULT 0 );

CREATE TABLE T_MemberInfo([MemberNo] varchar(20) NOT NULL ,[MemberID] varchar(50) NOT NULL
 ,[MemberName] varchar(50) NOT NULL ,[MemberPwd] varchar(16) NOT NULL ,[MemberPhoto] varchar(256)
 ,[MemberSign] varchar(512) , Primary Key(MemberNo) );

CREATE TABLE t_memberpic([memberNo] varchar(20) ,[SmallPicPath] varchar(256));

CREATE VIEW v_fragmentinfo AS select b.TravelsID,b.IsPublish,b.PublishTime,b.PhotoDesc,b.UploadStatus ,
 a.UploadStatus as fragmentUploadStatus, a.CellWifiInfo, a.RealTime, a.ID,a.photoName,a.MemberNo, a.PhotoType,
 a.PhotoTime,a.Longitude , a.Latitude,a.FramentID , a.Source, a.PhotoPath,a.SmallPicPath, a.OrgPhotoName,
 a.PhotoAddress ,a.locType,a.accuracy ,a.UniqueID, a.DestName, a.DestCode, a.photoWidth, a.photoHeight,
 a.photoDirection ,a.OperationType from t_fragmentinfo a,t_travelsdetail b where a.uniqueid=b.FragmentID;

PRAGMA user_version = 20;
