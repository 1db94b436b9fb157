/*
 * Finds JPEG photos in the device's external MediaStore image table and turns them into string
 * maps ready for later use. getPicName builds a new file name from MemberInfo.memberNo and a
 * timestamp. getDefaultPicPath returns the folder of the first photo that passes the filters.
 * scanMediaStore applies the same name, extension and size filters to photos modified after a
 * given time, writes a thumbnail through JpegTools.saveSmallPic, and fills in location and
 * time-zone data from the static state in GPSUtil, MemberInfo and JauntwayTools. The private
 * checkTimezones counter is shared by every scanMediaStore call.
 */
package com.melvavan.pic;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.melvavan.mod.FragmentMod;
import com.melvavan.util.DateUtils;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.JpegTools;
import com.melvavan.util.MemberInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

@SuppressLint("ParserError")
public class FileScan {
/**
 * Folder for thumbnails: smallpicpath is this path plus "/" plus the generated "_s0.JPG" name.
 */
private static String photoFile = JauntwayTools.jingweiPath+"/image";
/**
 * Starts at 1 and is only ever decremented, so scanMediaStore forces at most one fresh time-zone
 * lookup while this class is loaded.
 */
private static int checkTimezones=1;
/**
 * Builds memberNo_year_MM_DD_HHmmss_ followed by milliseconds and a random number, all in the
 * default time zone; e.g. member "M", month 3, day 7, 9:05:42, 12 ms and random 345 give
 * "M_<year>_03_07_090542_12345".
 */
public static String getPicName(Long datetime,boolean isSmall){
	Random random = new Random();
	StringBuffer picname = new StringBuffer();
	picname.append(MemberInfo.memberNo).append("_");
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(datetime);
	picname.append(cal.get(Calendar.YEAR));
	picname.append("_");
	int month = cal.get(Calendar.MONTH)+1;
	if(month<10)
		picname.append("0"+month).append("_");
	else
		picname.append(month).append("_");
	int day=cal.get(Calendar.DAY_OF_MONTH);
	if(day<10)
		picname.append("0"+day).append("_");
	else
		picname.append(day).append("_");
	int hour=cal.get(Calendar.HOUR_OF_DAY);
	if(hour<10)
		picname.append("0"+hour);
	else
		picname.append(hour);
	int minute=cal.get(Calendar.MINUTE);
	if(minute<10)
		picname.append("0"+minute);
	else
		picname.append(minute);
	int second=cal.get(Calendar.SECOND);
	if(second<10)
		picname.append("0"+second);
	else
		picname.append(second);
	// Milliseconds and the random number 0–9999 are joined unpadded with no separator, so this
	// suffix varies in length and two names for the same second usually differ.
	picname.append("_"+cal.get(Calendar.MILLISECOND)+random.nextInt(10000));
	// The "_s0" suffix matches the thumbnail filter in both scans, so thumbnails named this way
	// are skipped if they appear in MediaStore.
	if(isSmall)
		picname.append("_s0");
	return picname.toString();
}
/**
 * Returns the folder prefix, with its trailing separator, of the first qualifying row in the
 * provider's default order, or "" if no row qualifies or the query throws.
 */
public static String getDefaultPicPath(Context context){
	String photoPath = "";
	Cursor cursor = null;
	try{
		ContentResolver cr = context.getContentResolver();
		String[] filecolumns = new String[]{ MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED,  MediaStore.Images.ImageColumns.SIZE};
		cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filecolumns, "", null, null);
		if(cursor != null && cursor.moveToFirst()){
			while (!cursor.isAfterLast()) {
				int index_data = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
				int index_display = cursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME);
				String photoPathFile = cursor.getString(index_data);
				String photoName = cursor.getString(index_display);
				int size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
				// Skips thumbnail names; the match is case-sensitive, so a lowercase "_s0.jpg" is
				// not skipped here.
				if(photoName.contains("_s0.JPG") || photoName.contains("_s1.JPG") || photoName.contains("_s2.JPG")){
					cursor.moveToNext();
					continue;
				}
				// Uses contains rather than endsWith, so a name such as "a.jpg.png" still passes
				// this check.
				if(!photoName.contains(".jpg") && !photoName.contains(".JPG")  && !photoName.contains(".jpeg")&& !photoName.contains(".JPEG")){
					cursor.moveToNext();
					continue;
				}
				// skip pictures smaller than 300 KB
				if(size>=0 && size < 307200){
					// This test includes 0, so a row that reports size 0 is skipped here, while
					// scanMediaStore keeps it.
					cursor.moveToNext();
					continue;
				}
				if(photoPathFile.contains(".jpg") || photoPathFile.contains(".JPG")  || photoPathFile.contains(".jpeg") || photoPathFile.contains(".JPEG")){
					// Cuts the path at the first occurrence of the display name;
					// "/sdcard/DCIM/Camera/IMG_1.jpg" with name "IMG_1.jpg" gives
					// "/sdcard/DCIM/Camera/".
					photoPath = photoPathFile.substring(0, photoPathFile.indexOf(photoName));
				}else{
					cursor.moveToNext();
					continue;
				}
				// Stops at the first match, so only one folder is ever returned.
				break;
			}
				
		}
		cursor.close();
	}catch(Exception ex){
		ex.printStackTrace();
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
	return photoPath;
}

/**
 * date is in milliseconds. Each row is handled in its own try, so a row that throws is left out
 * and the scan moves on to the next row.
 */
public static ArrayList<HashMap<String, String>> scanMediaStore(Context context,Long date){
	ArrayList<HashMap<String, String>> piclist=new ArrayList<HashMap<String, String>>();
	try {
		ContentResolver cr = context.getContentResolver();
		String[] filecolumns = new String[]{ MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED , MediaStore.Images.ImageColumns.LATITUDE,MediaStore.Images.ImageColumns.LONGITUDE,MediaStore.Images.ImageColumns.DATE_MODIFIED,MediaStore.Images.ImageColumns.ORIENTATION,MediaStore.Images.ImageColumns.SIZE};
		// DATE_MODIFIED is stored in seconds; 1,700,000,000,123 ms becomes 1,700,000,000 for the
		// selection.
		Long preDate = date/1000;
		long curTime  = new Date().getTime()/1000;
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filecolumns,"DATE_MODIFIED>"+preDate, null, null);
		if(cursor != null && cursor.moveToFirst()){
			SimpleDateFormat formatDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			int index_data = cursor.getColumnIndexOrThrow(MediaColumns.DATA);//数据
			int index_display = cursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME);
			Calendar cal=Calendar.getInstance();
			while (!cursor.isAfterLast()) {
				try{
					String photoPathFile = cursor.getString(index_data);
					String photoName = cursor.getString(index_display);
					String photoPath = photoPathFile;
					int size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
					int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
					if(photoName.contains("_s0.JPG") || photoName.contains("_s1.JPG") || photoName.contains("_s2.JPG")){
						cursor.moveToNext();
						continue;
					}
					if(!photoName.contains(".jpg") && !photoName.contains(".JPG")  && !photoName.contains(".jpeg")&& !photoName.contains(".JPEG")){
						cursor.moveToNext();
						continue;
					}
					// skip pictures of known size below 300 KB
					if(size>0 && size < 307200){
						cursor.moveToNext();
						continue;
					}
					if(photoPathFile.contains(".jpg") || photoPathFile.contains(".JPG")  || photoPathFile.contains(".jpeg") || photoPathFile.contains(".JPEG")){
						// photoPath becomes the folder as in getDefaultPicPath; if the path has no
						// JPEG extension, it stays the full file path.
						photoPath = photoPath.substring(0, photoPath.indexOf(photoName));
					}
					Log.d("debug", photoPath+"==="+photoPathFile);
		
					long modifyDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.DATE_MODIFIED));
					String lat = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE));
					String lng = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE));
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("orgphotoname", photoName);
					// The new name comes from the modification time; the original display name is
					// kept under "orgphotoname".
					String picname = getPicName(modifyDate*1000, false);
					map.put("photoname", picname+".JPG");
					map.put("photopath", photoPath);
					cal.setTimeInMillis(modifyDate*1000);
					// pdate is in the default time zone. It is also the initial curZoneTime, which
					// is replaced below only if the time zone is adjusted.
					String pdate = formatDate.format(cal.getTime());
					pdate.replace("T", " ");
					map.put("pdate",pdate);
					map.put("curZoneTime",pdate);
					String smallpicname = picname+"_s0.JPG";
					map.put("smallpicpath", photoFile+"/"+smallpicname);
					double dblLat=0;
					double dblLng=0;
					// saveSmallPic writes a thumbnail bounded by 240 and 320 and stores the width,
					// height and direction in fm, which are read back right after.
					FragmentMod  fm = new FragmentMod();
					//生成缩略图
					JpegTools.saveSmallPic(photoPathFile, map.get("smallpicpath"), 240, 320, orientation, size,fm);
					map.put("photoWidth",fm.getPhotoWidth()+"");
					map.put("photoHeight",fm.getPhotoHeight()+"");
					map.put("photoDirection",fm.getPhotoDirection()+"");
					// Defaults that the location branches below may overwrite.
					map.put("address", "");
					map.put("cellwifiinfo","");//基站信息
					map.put("locType","-1");
					map.put("accuracy","-1");//定位精确度
					if(date>0){
						map.put("DestCode", MemberInfo.cityCode);
						map.put("DestName", MemberInfo.cityName);
					}else{
						map.put("DestName", "");
					}
					// With no stored coordinates, only photos modified less than 61 seconds before
					// the scan get a location. The current GPSUtil fix is used if it is also under
					// 61 seconds old and is not zero or Double.MIN_VALUE. Otherwise the cell/Wi-Fi
					// info and the city name are used, and the coordinates stay 0,0.
					if(lat==null || lng==null || lat.equals("0") || lng.equals("0")){
						Log.d("debug", "拍照时间"+  curTime + "    " +  modifyDate);
						Log.d("debug", "GPS获取时间"+ GPSUtil.curLocateTime);
						if(curTime - modifyDate < 61 ){
							if(curTime - GPSUtil.curLocateTime < 61 && (GPSUtil.curLat!=0 || GPSUtil.curLng!=0) && (GPSUtil.curLat!=Double.MIN_VALUE || GPSUtil.curLng!=Double.MIN_VALUE)){
								dblLat =GPSUtil.curLat;
								dblLng =GPSUtil.curLng;
								map.put("address", GPSUtil.address);
								map.put("locType", String.valueOf(GPSUtil.locType));
								map.put("accuracy",String.valueOf(GPSUtil.accuracy));
							}else
							{
								//通过基站信息获取
								try{
									Log.d("debug","基站："+GPSUtil.cellWifiInfos);
									if(!GPSUtil.cellWifiInfos.equals(""))
										map.put("cellwifiinfo", GPSUtil.cellWifiInfos);
									Log.d("debug","城市："+MemberInfo.cityName);
									map.put("address", MemberInfo.cityFullName);
								}catch(Exception ex){
									Log.d("debug","获取基站信息出错");
									ex.printStackTrace();
								}
							}
						}
					}else{
						Log.d("debug", lat+"    "+lng);
						// A malformed string makes parseDouble throw; the per-row catch then drops
						// this photo. checkGPS may adjust both values.
						dblLat = Double.parseDouble(lat);
						dblLng = Double.parseDouble(lng);
						double[] dblloc = GPSUtil.checkGPS(dblLat, dblLng);
						dblLat = dblloc[0];
						dblLng = dblloc[1];
					}
					// For fresh photos with non-zero coordinates, the cached time zone is fetched
					// if it is missing. When its rawOffset differs from the default offset, pdate
					// is converted into that zone to give curZoneTime.
					if(curTime - modifyDate < 61 ){
						if(dblLat!=0 && dblLng!=0){
							if(JauntwayTools.jsonCurTimezone==null){
								JauntwayTools.getTimezoneByLatlng(dblLng, dblLat);
							}
							if(JauntwayTools.jsonCurTimezone!=null){
								String timezoneId = JauntwayTools.jsonCurTimezone.getString("timeZoneId");
								int rawoffset = JauntwayTools.jsonCurTimezone.getInt("rawOffset");
								if(rawoffset!=JauntwayTools.defaultTimezoneOffset){
									if(checkTimezones>0){
										// The first time this is reached, the zone is fetched
										// again for these coordinates; on a non-null result the
										// counter drops to 0, and later photos use the cached
										// zone.
										if(JauntwayTools.getTimezoneByLatlng(dblLng, dblLat)!=null){
											checkTimezones--;
											timezoneId = JauntwayTools.jsonCurTimezone.getString("timeZoneId");
										}
									}
									String curZoneTime = DateUtils.string2TimezoneDefault(pdate, timezoneId);
									
									map.put("curZoneTime",curZoneTime);
								}
							}
						}	
					}
					
					
					
					// Coordinates are stored as strings under "lan" and "long"; "0.0" means no
					// location was found.
					map.put("lan", String.valueOf(dblLat));
					map.put("long", String.valueOf(dblLng));
					
					piclist.add(map);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
	// May be empty; it is also returned when the query itself threw.
	return piclist;
}
 
}
