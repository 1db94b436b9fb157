/*
 * Holds the app's latest position in static fields and corrects raw coordinates using an offset
 * table read from a raw resource. getOffsetDataFromRaw must fill offsetFile before checkGPS can
 * apply any offset. checkGPS picks a table line from the latitude and looks up an offset pair by a
 * truncated longitude. It adds that pair in a Mercator pixel space built by the four conversion
 * helpers. correctCurPosition runs the correction and stores the result in curLat and curLng.
 */
package com.melvavan.util;

import android.content.Context;

import com.melvavan.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图定位公用工具类
 *
 */
public class GPSUtil {
	public static double curLat=0;//当前纬度
	public static double curLng=0;//当前经度
	public static double accuracy=-1;//当前坐标精度
	public static String address="";//当前地址
	public static int locType=-1;//定位类型
	public static long curLocateTime=0;//当前定位时间
	
	//获取基站时的信息，若在中国国内需要通过基站调用百度接口获取
	public static String cellWifiInfos="";
	
	/**地图偏移文件读取到内存中*/
	public static List<String> offsetFile=new ArrayList<String>();
	
	/**
	 * 获取地图偏移信息到内存集合中
	 */
	public static void getOffsetDataFromRaw(Context mContext){
		try{
            // Clearing first makes a repeat call replace the table rather than append to it; a
            // read error keeps whatever lines were read before it.
            offsetFile.clear();
			InputStreamReader inputReader = new InputStreamReader(mContext.getResources().openRawResource(R.raw.offset_data));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String lineTxt = null;
			while((lineTxt = bufReader.readLine()) != null)
			{
				offsetFile.add(lineTxt);
			}
			bufReader.close();
			inputReader.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	//设置当前最新坐标
	public static double[] correctCurPosition(double curLat,double curLng) {
		double curPosition[]=GPSUtil.checkGPS(curLat, curLng);
		GPSUtil.curLat=curPosition[0];
		GPSUtil.curLng=curPosition[1];
		return curPosition;
	}
	
	/**
	 * 地图坐标纠偏
	 * @param latitude 待纠偏坐标的纬度
	 * @param longitude 待纠偏坐标的经度
	 * return 修正后的坐标
	 */
	public static double[] checkGPS(double latitude,double longitude){
		double rlat=latitude;
		double rlng=longitude;
		double temp[]={0d,0d};
		try {
			// Only latitudes strictly between 17.99 and 53.5 look up an offset; others keep a zero
			// offset and only make the pixel round trip.
			if(latitude>17.99&&latitude<53.5){
				String strLat;
				String strLon;
				int slat;
				int line;
				String temp2[];
				DecimalFormat df=new DecimalFormat("0.0");
				// Example: latitude 39.9 formats as "399.0", giving slat 399 and line (399-179)*2
				// = 440, so table index 439 is read.
				strLat=df.format(latitude*10);
				slat=Integer.parseInt(strLat.substring(0, 3));
				// The longitude key is its first five characters, so 116.4 gives "116.4"; a
				// shorter string throws, and the input is returned unchanged.
				strLon=Double.toString(longitude).substring(0, 5);
				line=(slat-179)*2;
				
				// If the table is not loaded or is too short, get throws and the catch returns the
				// input unchanged.
				temp2=GPSUtil.offsetFile.get(line-1).split(","); 
				// Each line holds triples of longitude key, latitude offset and longitude offset;
				// with no matching key both offsets stay zero.
				for (int n=0;n<temp2.length;n+=3){
					 if (temp2[n].equals(strLon))
					 {
						 temp[0]=Double.parseDouble(temp2[n+1]); 
						 temp[1]=Double.parseDouble(temp2[n+2]); 
						 break;
					 }
				}

			}
			// Offsets are added in pixel units, not degrees.
			rlat=latToPixel(latitude)+temp[0];
			rlat=pixelToLat(rlat);
			rlng=lngToPixel(longitude)+temp[1];
			rlng=pixelToLng(rlng);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new double[]{rlat,rlng};
	}
	
	/**
	 * 
	 * 组装基站信息
	 * @param cellID:基站ID
	 * @param MobileCountryCode:MobileCountryCode
	 * @param MobileNetworkCode:MobileNetworkCode
	 * @param LocationAreaCode:LocationAreaCode
	 * 
	 */
	private String getCellIDInfo(String cellID,String MobileCountryCode,String MobileNetworkCode,String LocationAreaCode){
	
		String result; 
		ArrayList<CellIDInfo> arr=new ArrayList<CellIDInfo>();
		CellIDInfo mCellIDInfo=new CellIDInfo();
		mCellIDInfo.cellId=cellID;
		mCellIDInfo.mobileCountryCode=MobileCountryCode;
		mCellIDInfo.mobileNetworkCode=MobileNetworkCode;
		mCellIDInfo.locationAreaCode=LocationAreaCode;
		arr.add(mCellIDInfo);
		result="";
		return result;
	}
		
	public class CellIDInfo 
	{
		public String cellId;   
		public String locationAreaCode;        
		public String mobileCountryCode;    
		public String mobileNetworkCode;   
		public String radioType;
	}
	
	//经度转像素
	public static double lngToPixel(double lng){
		// Linear map in which -180 gives 0 and 180 gives 67108864.
		return (lng + 180) * 67108864 / 360;
	}
	
	//像素转经度
	public static double pixelToLng(double pixelX){
		return pixelX * 360 / 67108864 - 180;
	}
	
	//纬度转像素
	public static double latToPixel(double lat){
		double siny = Math.sin(lat * Math.PI / 180);
		double y = Math.log( (1 + siny) / (1 - siny));
		// Mercator projection in which latitude 0 gives 33554432, the vertical midpoint.
		return 33554432 * (1 - y / ( 2 * Math.PI));
	}

	//像素转纬度
	public static double pixelToLat(double pixelY){
		// Inverse of latToPixel, so a zero offset returns the original latitude up to rounding.
		double y = 2 * Math.PI * (1 - pixelY / 33554432);
		double z = Math.pow(Math.E,y);
		double siny = (z - 1) / (z + 1);
		return Math.asin(siny) * 180 / Math.PI;
	}
}
