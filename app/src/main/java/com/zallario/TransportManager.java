/*
 * Queues travels (each carrying its fragments) and fragments for upload, and pushes them to the
 * server. doUpload walks a snapshot of the travel queue, sends each remaining fragment through
 * uploadFragment (picture, then metadata), writes the returned server IDs into the local tables,
 * and then creates or modifies the travel itself. The static lists, the blnUploading flag and
 * cancelUploadTravelid are shared with UI threads, which may call cancelUpload while a pass runs;
 * the pass notices a cancel between fragments and before each travel. Status codes on TravelMod
 * and FragmentMod drive every branch, and the HTTP helpers report any failure as the string "0".
 * Deletion of travels and fragments and the refresh of destination data are also handled here.
 */
package com.zallario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.melvavan.mod.FragmentMod;
import com.melvavan.mod.T_destinationinfo;
import com.melvavan.mod.TravelMod;
import com.melvavan.util.DateUtils;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.JpegTools;
import com.melvavan.util.JsonUtils;
import com.melvavan.util.MemberInfo;
import com.galdeno.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the process holds a single upload queue and a single cancel marker.
 */
public class TransportManager {

	// 页面线程取消上传时doUpload可能正在遍历，列表用写时复制，遍历的是快照
	private static CopyOnWriteArrayList<TravelMod> uploadTravelList = new CopyOnWriteArrayList<TravelMod>();
	/**
	 * Adders and removers lock the class, but getUploadFragmentList returns this list itself and
	 * doUpload iterates it to hide finished fragments.
	 */
	private static ArrayList<FragmentMod> uploadFragmentList = new ArrayList<FragmentMod>();
	/*
	 * 游记相关：
	 * 0：未上传；1：上传失败（或文件不存在）；2：上传成功；3：正在上传
	 * -1：从列表中去掉，不显示在列表中
	 * 
	 * 片段相关：
	 * 0：未上传；1：上传失败；2：上传成功；3：正在上传；
	 * -1：从列表中去掉，不显示在列表中
	 */
	private static boolean blnUploading = false;
	/**
	 * Compared with ">", so the sixth failed pass of a travel (count 6 > 5) cancels it
	 * automatically.
	 */
	private static int failedTimes=5;//允许失败次数，超过此次数自动取消上传
	/**
	 * Set only by cancelUpload when it interrupts a travel in status 3; doUpload checks it before
	 * a travel and after every fragment, and sets it back to -1 once that travel has been
	 * abandoned.
	 */
	private static volatile int cancelUploadTravelid=-1;
	
	/**
	 * Only the in-memory queues are emptied; database rows keep whatever status they already have.
	 */
	public static void clearList(){
		uploadTravelList.clear();
		uploadFragmentList.clear();
	}
	
	/**
	 * Returns the live list rather than a copy; callers that iterate it see a snapshot taken when
	 * the iteration starts.
	 */
	public static CopyOnWriteArrayList<TravelMod> getUploadTravelList(){
		return uploadTravelList;
	}
	public static ArrayList<FragmentMod> getUploadFragmentList(){
		return uploadFragmentList;
	}
	
	/**
	 * Looks the travel up by ID and returns 1 only when it was taken off the queue; a travel
	 * already at status 2 or -1, an unknown ID, or any exception gives 0.
	 */
	public static int cancelUpload(Integer id,String upType,DatabaseHelper dbHelper){
		int result=0;
		try{
			for(TravelMod travel:uploadTravelList){
				if(id.equals(travel.getTravelsID())){
					// An in-flight travel is dropped back to 0 so that the following check treats
					// it like one that never started, and the recorded ID makes the running
					// doUpload stop after its current fragment.
					if(travel.getUploadStatus()==3){
						travel.setUploadStatus(0);
						cancelUploadTravelid=travel.getTravelsID();
					}
					// Status 0 or 1 only; a finished travel (2) is never reset or removed here.
					if(travel.getUploadStatus()<=1){
						travel.setUploadStatus(-1);//设为-1，不再显示
						dbHelper.excuteSql("update t_travelsinfo set UploadStatus=0,isPublish=0 where TravelsID={0}", new String[] {id+""});
						// Only fragments whose upload failed (status 1) have their rows reset to
						// 0; fragments still queued but untouched keep their stored status.
						for(int j=travel.getLstFragment().size()-1;j>-1;j--){
							FragmentMod fragment=travel.getLstFragment().get(j);
							if(fragment.getUploadStatus()==1){
								dbHelper.excuteSql("update t_fragmentinfo set UploadStatus=0 where id="+fragment.getID(), null);
							}
						}
						uploadTravelList.remove(travel);
						return 1;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}
	//-------------------------------------------------------------------------------------
	public static synchronized void addTravelToList(TravelMod travel){
		uploadTravelList.add(travel);
	}
	public static synchronized void addFragmentToList(FragmentMod fragment){
		uploadFragmentList.add(fragment);
	}
	/**
	 * Scans from the end so that removing at index i does not shift the elements still to be
	 * checked; every entry with a matching ID is removed, not just the first.
	 */
	public static synchronized void removeTravelFromList(int travelID){
		for(int i=uploadTravelList.size()-1;i>-1;i--){
			if(uploadTravelList.get(i).getTravelsID()==travelID)
				uploadTravelList.remove(i);
		}
	}
	public static synchronized void removeTravelFromList(TravelMod travel){
		uploadTravelList.remove(travel);
	}
	/**
	 * Same backward scan as for travels, removing every fragment whose ID matches.
	 */
	public static synchronized void removeFragmentFromList(int id){
		for(int i=uploadFragmentList.size()-1;i>-1;i--){
			if(uploadFragmentList.get(i).getID()==id)
				uploadFragmentList.remove(i);
		}
	}
	public static synchronized void removeFragmentFromList(FragmentMod fragment){
		uploadFragmentList.remove(fragment);
	}
	//-------------------------------------------------------------------------------------
	public static JSONArray getUploadListJson(){
		JSONArray jsonArray=new JSONArray();
		try{
			for(TravelMod travel:uploadTravelList){
				if(travel.getUploadStatus()!=-1 && travel.getUploadStatus()!=2){
					JSONObject temp=new JSONObject();
					temp.put("id", travel.getTravelsID());
					temp.put("serverTravelID", travel.getServerTravelID());
					temp.put("title",travel.getTravelName());
					temp.put("uploadState", travel.getUploadStatus());
					temp.put("resType", "1");//1 表示游记;2表示片段
					temp.put("restCount", travel.getLstFragment().size());
					temp.put("totalPhoto",travel.getPhotoCount());	
					temp.put("UniqueID",travel.getUniqueID());
					temp.put("uploadCount",Integer.parseInt(travel.getPhotoCount())-travel.getLstFragment().size());
					temp.put("imgUrl", travel.getCoverUrl());					
					jsonArray.put(temp);					
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return jsonArray;
	}
	//提交（同步）数据
	@SuppressLint("ParserError")
	public synchronized static void doUpload(DatabaseHelper dbHelper,Context context){
		if(!blnUploading){
			try{
				blnUploading=true;
				String fragmentIDs ="";
				String travelCover="";
				// 遍历开始时的快照：循环中取消（移出列表）的游记不影响下标
				TravelMod[] travels=uploadTravelList.toArray(new TravelMod[0]);
				int len=travels.length;
				for(int i=0;i<len;i++){
					Log.d("debug", "执行上传====="+i);
					TravelMod travel=travels[i];
					// Hidden travels and the one just cancelled are skipped without any status
					// change.
					if(travel.getUploadStatus()==-1) continue;
					if(cancelUploadTravelid==travel.getTravelsID()) continue;//采用全局变量来处理取消的记录ID
					try{
						Log.d("debug", "游记状态："+travel.getUploadStatus());
						// Status 3 is what lets cancelUpload recognise this travel as in flight.
						travel.setUploadStatus(3);
						// fragmentIDs starts from the server fragment IDs stored on the travel and
						// grows as "_"-prefixed IDs are appended.
						fragmentIDs=travel.getFragmentInfoIDs();
						travelCover=travel.getTravelCover();
						
						//上传片段数据
						boolean blnFragmentSuccess=true;
						// Iterates backwards because successful fragments are removed at index j,
						// which would otherwise shift the unvisited ones.
						for(int j=travel.getLstFragment().size()-1;j>-1;j--){
							FragmentMod fragment=travel.getLstFragment().get(j);
							String oldFragmentid=fragment.getFramentID();
							String fragmentid=uploadFragment(fragment,dbHelper);//执行上传
							// "0" from uploadFragment means failure. Breaking leaves this fragment
							// and all lower-indexed ones in the list, so the next pass resumes
							// from them.
							if("0".equals(fragmentid) || cancelUploadTravelid==travel.getTravelsID()){
								blnFragmentSuccess=false;
								break;//跳出单个游记片段上传
							}else{
								// An old ID of "0" means the fragment had no server ID before this
								// call.
								if("0".equals(oldFragmentid)){
									//刚上传的这个游记片段
									if(!"0".equals(fragmentid)){
										fragmentIDs+="_"+fragmentid;
										// The cover holds a local fragment ID until it is swapped
										// for the server ID; for example cover "12" and local
										// fragment 12 receiving server ID 345 turns the cover into
										// "345".
										if(travelCover.equals(fragment.getID().toString())){
											travelCover=fragmentid;
											travel.setTravelCover(travelCover);
										}
										travel.getLstFragment().remove(j);
									}
								}else{
									//服务端已经上传的游记片段
									if(travelCover.equals(fragment.getID().toString())){//判断游记是否存在封面
										travelCover=fragment.getFramentID();
										travel.setTravelCover(fragment.getFramentID());
									}
									
									// Wrapping both sides in underscores makes this a whole-token
									// match: with fragmentIDs "_34_56", old ID "56" is found in
									// "__34_56_" and not appended again, while "5" is not found.
									if(("_"+fragmentIDs+"_").indexOf("_"+oldFragmentid+"_")==-1){
										fragmentIDs+="_"+oldFragmentid;
									}
									travel.getLstFragment().remove(j);
								}
							}
							//设置g_uploadFragmentList
							for(FragmentMod fragment1:uploadFragmentList){
								if(fragment.getID().equals(fragment1.getID())){
									fragment1.setUploadStatus(-1);//表示不再显示
									break;
								}
							}
							//更新游记片段
							travel.setFragmentInfoIDs(fragmentIDs);
							String strsql = "update t_travelsinfo set ServerFragmentInfoID='"
									+ fragmentIDs.replace("'", "''") + "' where TravelsID="
									+ travel.getTravelsID();
							dbHelper.excuteSql(strsql, null);
							
						}
						if(blnFragmentSuccess){//表示片段已经全部上传成功，保存游记
							String strsql;
							String travelID=travel.getServerTravelID()+"";						
							// With no server fragment IDs at all, the travel is marked published
							// locally and no travel request is sent.
							if(fragmentIDs.equals("")){
								//表示该游记片段全部上传到服务端
								strsql = "update t_travelsinfo set UploadStatus=2,IsPublish=1 where TravelsID={0}";
								dbHelper.excuteSql(strsql, new String[]{travel.getTravelsID()+""});//更新本地地址
								travel.setUploadStatus(2);
								continue;
							}
							//更新游记片段ID
							if(fragmentIDs.substring(0, 1).equals("_")){
								fragmentIDs=fragmentIDs.substring(1,fragmentIDs.length());
							}
							strsql = "update t_travelsinfo set TravelCoverFrom=0,TravelCover={0},ServerFragmentInfoID='{1}' where TravelsID={2}";
							dbHelper.excuteSql(strsql, new String[]{travelCover+"",fragmentIDs,travel.getTravelsID()+""});//更新本地地址
							
							travel.setFragmentInfoIDs(fragmentIDs);
			            	// IsUpdate 1 selects the modify endpoint; any other value creates the
			            	// travel on the server.
			            	if(travel.getIsUpdate()==1){
			            		travelID = saveOrUpdateTravelsInfo(travel,"http://app.server.example/Recollect_modifyTravlesData.do");		            		
			            	}else{
			            		travelID = saveOrUpdateTravelsInfo(travel,"http://app.server.example/Recollect_createTravelsInfo.do");
			            	}
			            	
			            	// "0" is doPost's failure value, also returned when
			            	// saveOrUpdateTravelsInfo catches an exception.
			            	if(travelID.equals("0")){
			            		//服务端失败
			            		travel.setUploadFailedTimes(travel.getUploadFailedTimes()+1);//设置特定属性，用此属性来跳过
			            		// Status 1 is set before cancelUpload so it takes the "not in
			            		// flight" branch and removes the travel from the queue.
			            		if(travel.getUploadFailedTimes()>failedTimes){//如果上传失败次数超过此数，自动取消上传
			            			travel.setUploadStatus(1);//已失败，取消时不留下取消标记
			            			cancelUpload(travel.getTravelsID(),"1",dbHelper);//1表示游记
			            		}
			            		// The travel stays queued with its incremented count and is tried
			            		// again on the next pass.
			            		continue;
			            	}
			            	// The server has already accepted the travel here, so only the local
			            	// update is guarded.
			            	try{
			            		//上传成功
			            		strsql = "update t_travelsinfo set ServerTravelID={0},UploadStatus=2,IsPublish=1 , IsUpdate = 0 where TravelsID={1}";
			            		dbHelper.excuteSql(strsql, new String[]{travelID,travel.getTravelsID()+""});
			            		travel.setUploadStatus(2);//置为上传成功
			            	}catch (Exception e) {
			            		// IsUpdate 1 makes the next pass call the modify endpoint instead
			            		// of creating the travel on the server a second time.
			            		travel.setIsUpdate(1);
			            		travel.setUploadStatus(1);//置为上传失败，避免重传没更新成功的
			            		e.printStackTrace();
							}
			            	
						 }else{
							 //片段上传失败或已取消
							 if(cancelUploadTravelid!=travel.getTravelsID()){
								 travel.setUploadFailedTimes(travel.getUploadFailedTimes()+1);
								 if(travel.getUploadFailedTimes()>failedTimes){//如果上传失败次数超过此数，自动取消上传
									 travel.setUploadStatus(1);//已失败，取消时不留下取消标记
									 cancelUpload(travel.getTravelsID(),"1",dbHelper);//1表示游记
								 }
							 }else{
								 cancelUploadTravelid=-1;
							 }
						 }
					}catch(Exception ex){
						// Status 1 travels are not skipped at the top of the loop, so this travel
						// is retried on the next pass.
						travel.setUploadStatus(1);//置为上传失败
						ex.printStackTrace();
					}
				}
				
				//最后，清空uploadFragmentInfoList，uploadTravelInfoList
				for(TravelMod travel:uploadTravelList){
					if(travel.getUploadStatus()==2 || travel.getUploadStatus()==-1){
						uploadTravelList.remove(travel);
					}
				}
				
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				// Reset in finally so that a thrown exception never leaves later passes blocked.
				blnUploading=false;
				Intent intent = new Intent();
            	intent.setAction(DataService.uploadFinishBroadcast);
            	context.sendBroadcast(intent);
			}
		}
	}
	
	//上传游记片段信息
	private static String uploadFragment(FragmentMod fragment,DatabaseHelper dbHelper) throws Exception{
		String fragmentInfoID = "0";
		String strSql ;
		Cursor curFragment = null;
		try{
			//判断之前是否已经上传失败过,检测是否已经上传
			strSql = "select framentid from t_fragmentinfo where id=" + fragment.getID();
			curFragment = dbHelper.excuteSelect(strSql, null);
			if(curFragment != null){
				if(curFragment.moveToFirst()){
					//校验是否已经上传
					fragment.setFramentID(curFragment.getString(0));//curFragment.getString(0)可能是0
				}
			}
			curFragment.close();
		}catch(Exception ex){
			try{
				if(curFragment != null && !curFragment.isClosed()){
					curFragment.close();
				}
			}catch(Exception e){
				fragment.setUploadStatus(1);
				throw e;
			}
		}
		try {
			if("0".equals(fragment.getFramentID())){	//没有上传过
				//判断图片是否上传
				if(fragment.getUploadStatus() == 2){
					//else表示以前上传过，但时间太长，失败后又执行上传，状态变成了0
				}else{
					fragment.setUploadStatus(3);	//该游记标记为上传中
					int uploadStatus = TransportManager.uploadPic(fragment);
					// Any other result leaves the fragment at 3, so the metadata step below is
					// skipped and "0" is returned.
					if(uploadStatus == 2){
						fragment.setUploadStatus(2);
					}
				}
				
				if(fragment.getPhotoAddress()==null || fragment.getPhotoAddress().equals("")){
    				// A position of exactly (0,0) is treated as having no location, so no address
    				// lookup is made.
    				if(fragment.getLatitude()==0 && fragment.getLongitude()==0){
    					fragment.setPhotoAddress("");
    				}else{
    					fragment.setPhotoAddress(JauntwayTools.getAddress(fragment.getLongitude(),fragment.getLatitude()));//fragment中的memberNo为""；
    				}
				}
					
				if(fragment.getUploadStatus()==2){//服务端保存游记片段，获得游记片段ID，更新游记片段到本地的信息
	            	try{
	            		// A member number of "0" is replaced by the current MemberInfo.memberNo
	            		// before saving; any exception here is ignored.
	            		if("0".equals(fragment.getMemberNo()))
	            			fragment.setMemberNo(MemberInfo.memberNo);
	            	}catch(Exception ex){
	            		
	            	}
					String memberno = fragment.getMemberNo();
					String photoaddress = fragment.getPhotoAddress();
					
					fragmentInfoID = saveOrUpdateFragmentInfo(fragment,"http://app.server.example/FragmentInfo_saveFragment.do");
					
					// The local row gets the server ID only when the server answered with
					// something other than "0".
					if(!fragmentInfoID.equals("0")){
						fragment.setFramentID(fragmentInfoID);
						strSql = "update t_fragmentinfo set FramentID={0},IsPublish=0,UploadStatus={1},photoAddress='{2}',memberno={3},operationType=0 where id={4}";
						dbHelper.excuteSql(strSql, new String[]{fragmentInfoID,"2",photoaddress,memberno,"" + fragment.getID()});
					}
				}
				
			}else{
				//已上传过，直接更新
				fragmentInfoID = saveOrUpdateFragmentInfo(fragment,"http://app.server.example/FragmentInfo_modifyFragment.do",fragment.getFramentID());
				// On success the already known server ID is returned, not the reply body.
				if(!fragmentInfoID.equals("0")){
					fragment.setUploadStatus(2);
					fragmentInfoID=fragment.getFramentID();
					strSql = "update t_fragmentinfo set IsPublish=0,UploadStatus={0},operationType=0 where id={1}";
					dbHelper.excuteSql(strSql, new String[]{"2",fragment.getID()+""});
				}
			}			
		}catch (Exception e) {
			fragment.setUploadStatus(1);
			throw e;
		}
		return fragmentInfoID;
	}
	
	//保存或更新游记片段
    private static String saveOrUpdateFragmentInfo(FragmentMod fragment,String strURL,String... args) throws Exception{

        String memberNo = fragment.getMemberNo();
        String photoName = fragment.getPhotoName();
        String Longitude = String.valueOf(fragment.getLongitude());//经度
		String Latitude = String.valueOf(fragment.getLatitude());//纬度

		String PhotoAddress = SimpleCrypto.encode(fragment.getPhotoAddress());
		String PhotoDesc = SimpleCrypto.encode(fragment.getPhotoDesc());
		String PhotoType = String.valueOf(fragment.getPhotoType());
		String PhotoTime = SimpleCrypto.encode(fragment.getPhotoTime());
		String UniqueID=fragment.getUniqueID();
		String DestCode=fragment.getDestCode();
		String DestName=SimpleCrypto.encode(fragment.getDestName());
		StringBuilder urlStr = new StringBuilder(strURL);
			
		String cellWifiInfo =SimpleCrypto.encode(fragment.getCellWifiInfo());
		String strResult = "0";
		try{		
			StringBuffer params = new StringBuffer();
			params.append("MemberNo=" + memberNo + "&")
				.append("photoName=" + photoName + "&")
				.append("Longitude=" + Longitude + "&")
				.append("Latitude=" + Latitude + "&")
				.append("PhotoAddress=" + PhotoAddress + "&")
				.append("PhotoDesc=" + PhotoDesc + "&")
				.append("PhotoType=" + PhotoType + "&")			
				.append("uniqueID=" + UniqueID + "&")
				.append("photoWidth=" + fragment.getPhotoWidth() + "&")
				.append("photoHeight=" + fragment.getPhotoHeight() + "&")
				.append("destCode=" + DestCode + "&")
				.append("destName=" + DestName + "&")
				.append("photoDirection=" + fragment.getPhotoDirection() + "&")
				.append("cellWifiInfo=" + cellWifiInfo + "&")
				.append("isOss=" + (DataService.blnOSS? 1:0) + "&")
				.append("PhotoTime=" + PhotoTime);
			if(args.length > 0)
				params.append("&FragmentID=" + args[0]);
			strResult = doPost(urlStr.toString(),params.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return strResult;
    }
    
    //保存或游记信息
    public static String saveOrUpdateTravelsInfo(TravelMod travel,String strURL,String... args) throws Exception{
        String travelsID = String.valueOf(travel.getServerTravelID());
        String fragmentInfoIDs = travel.getFragmentInfoIDs();
        if(!fragmentInfoIDs.equals("") && fragmentInfoIDs.substring(0, 1).equals("_")){
        	fragmentInfoIDs = fragmentInfoIDs.substring(1,fragmentInfoIDs.length()) ;
        }
        
        String memberNo = travel.getMemberNo();
        String travelsName = SimpleCrypto.encode(travel.getTravelName());
        String travelDesc = SimpleCrypto.encode(travel.getTravelDesc());
        String travelCover = travel.getTravelCover();
        String photoCount = travel.getPhotoCount();
        String beginTime = SimpleCrypto.encode(travel.getBeginTime());
        String endTime = SimpleCrypto.encode(travel.getEndTime());
        int travelStatus = travel.getTravelStatus();
        
        StringBuilder urlStr = new StringBuilder(strURL);
        String strResult = "0";
        try{
			StringBuffer params = new StringBuffer();                 
			params.append("travelsID=" + travelsID + "&")
				.append("travelsName=" + travelsName + "&")
				.append("travelsDesc=" + travelDesc + "&")
				.append("travelCover=" + travelCover + "&")
				.append("beginTime=" + beginTime + "&")
				.append("endTime=" + endTime + "&")
				.append("photoCount=" + photoCount + "&")
				.append("fragmentIDs=" + fragmentInfoIDs + "&")
				.append("memberNo=" + memberNo + "&")
				.append("travelStatus=" + travelStatus)
				.append("&uniqueID="+travel.getUniqueID())//游记操作唯一标识
				.append("&publishTime="+travel.getPublishTime().replace(" ", "_"));//游记发布时间，移动端发布时间
				strResult = doPost(urlStr.toString(),params.toString());
        }catch(Exception ex){
        	ex.printStackTrace();
        }
		return strResult;
	}
    
    /**
     * Only a connect timeout is set. Lines of the body are joined with no separator, and the body
     * is kept only for a 200 response; for error responses getInputStream throws, so the caught
     * IOException leaves the result at "0".
     */
    private static String doGet(String strURL){
        /*
        * 功能：以get方法从服务器获得信息
        * 参数：strURL，服务器地址
        * 返回值：返回服务器返回数据
        */
    	HttpURLConnection conn=null;
    	String result="0";//默认失败
    	try {
			URL url=new URL(strURL);
			conn=(HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(15000);
			BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String resultLine, ret="";
			while((resultLine = bufferedReader.readLine()) != null){
				ret += resultLine;
			}
			Log.d("debug", result+" ResponseCode="+conn.getResponseCode());
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK)
				result=ret;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(conn!=null)
				conn.disconnect();
		}
        return result;
    }
    
    /**
     * The body is written with the platform default charset, and writing it before reading the
     * response is what sends the request. Reply handling is the same as doGet: lines joined
     * without separators, the body returned only on 200, otherwise "0".
     */
    private static String doPost(String strURL, String params){
        /*
        * 功能：以post方法从服务器获得信息
        * 参数：strURL，服务器地址；params：参数
        * 返回值：返回服务器返回数据
        */
    	HttpURLConnection conn=null;
    	String result="0";//默认失败
    	try {
			URL url=new URL(strURL);
			conn=(HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setDoOutput(true);
			
			byte[] bytes=params.getBytes();
			conn.getOutputStream().write(bytes);
			
			BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String resultLine, ret="";
			while((resultLine = bufferedReader.readLine()) != null){
				ret += resultLine;
			}
			Log.d("debug", result+" ResponseCode="+conn.getResponseCode());
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK)
				result=ret;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(conn!=null)
				conn.disconnect();
		}
        return result;
    }
    
    /**
     * Returns 2 on success and 1 otherwise. The file is read from photoPath plus the original name
     * but stored under photoName. In the blnOSS branch, name parts 1 to 3 split on "_" become the
     * folder path: "a_b_c_d_e.JPG" gives "b/c/d/", and a name with fewer than four parts throws.
     * When saveS1S2Pic succeeds, the two small copies go first under "b/c/d/a_b_c_d_e_s1.JPG" and
     * "_s2.JPG", and any uploadFile result of 0 stops with 1. Otherwise Upload.uploadFile's result
     * is returned as is, and callers only treat 2 as success.
     */
    public static int uploadPic(FragmentMod fragment) throws Exception{
    	int uploadStatus = 1;
		try{
			File fs = new File(fragment.getPhotoPath()+fragment.getOrgPhotoName());
			String newName = fragment.getPhotoName();
			
			/**
			 * 判断OSS是否启用，主要检测DataService.blnOSS的值，如果OSS开启的话，上传OSS
			 */
			if(DataService.blnOSS){
				
				String [] nameArray = newName.split("_");
				String yearStr = nameArray[1];
				String monthStr = nameArray[2];
				String dayStr = nameArray[3];
				String objectPath = yearStr+"/"+monthStr+"/"+dayStr + "/";
				
				//the pic exists s1 and s2
				if(JpegTools.saveS1S2Pic(fs.getAbsolutePath(),fragment)){
					String s1SmallFile = fragment.getSmallPicPath().replace("_s0.", "_s1.");//getSmallPicPath 是指local目录，不是服务器上的路径
					String s2SmallFile = fragment.getSmallPicPath().replace("_s0.", "_s2.");
					
					String [] smallPathArray = newName.split("\\.");
					
					//上传小的图片
					//必须上传成功，否则返回不上传	
					int s1Result = OSSObj.uploadFile(objectPath+smallPathArray[0]+"_s1.JPG", s1SmallFile);
					if(s1Result == 0){
						return uploadStatus;
					}
					
					int s2Result = OSSObj.uploadFile(objectPath+smallPathArray[0]+"_s2.JPG", s2SmallFile);
					if(s2Result == 0){
						return uploadStatus;
					}
				}
				
				String filepath = fs.getAbsolutePath();
				String objectKey = objectPath + newName;
				if(OSSObj.uploadFile(objectKey, filepath) == 0){
					return uploadStatus;
				}
				uploadStatus = 2;
			}else{	
				uploadStatus = Upload.uploadFile(fs.getAbsolutePath(),newName);//上传原始图片
			}
		}catch(Exception ex){
			throw ex;
		}
		return uploadStatus;
    }

    //删除指定记录
	public static int delTravel(Integer travelid, String resType,DatabaseHelper dbHelper,String source) {
		int delResult = 0;
		int ret = cancelUpload(travelid,resType,dbHelper);
		String orgphotoname = "";
		try {
			if (ret == 1 || ret==0) {
				String strsql = "";
				if (resType.equals("1")) {	//游记列表删除
					if(source.equals("local")){
						strsql = "delete from t_travelsinfo where TravelsID={0}";
						dbHelper.excuteSql(strsql, new String[] {travelid+""});
					}else if(source.equals("net")){
						String result = doGet("http://app.server.example/Recollect_delTravlesData.do?travelsid=" + travelid);
						if(result.equals("1")){
							strsql = "delete from t_travelsinfo where serverTravelID={0}";
							dbHelper.excuteSql(strsql, new String[] {travelid+""});
						}
					}
					delResult = 1;
				}else{
					//游记片段删除
					if(source.equals("local")){
						Cursor cursor = null;
						
						// 根据图片名得到原图路径
						strsql = "select orgphotoname from t_fragmentinfo where id={0}";
						cursor = dbHelper.excuteSelect(strsql, new String[] {travelid+""});
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								orgphotoname = cursor.getString(0);
							}
							cursor.close();
						}
						// A local fragment delete does not remove the row; it resets the row to
						// unuploaded with no server ID.
						strsql = "update t_fragmentinfo set uploadstatus=0,framentid=0,ispublish=0 where id={0}";
						dbHelper.excuteSql(strsql, new String[] {travelid+""});
						
						//修改引用该图片的游记图片
						strsql = "select localpicname,travelsid from t_travelsinfo where localpicname like '%"+orgphotoname.replace("'", "''")+"%'";
						cursor = dbHelper.excuteSelect(strsql, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								while(!cursor.isAfterLast()){
									String localpicname = cursor.getString(0).replace(orgphotoname, "");
									dbHelper.excuteSql("update t_travelsinfo set localpicname='" + localpicname.replace("'", "''") + "' where travelsid=" + cursor.getInt(1),null);
									cursor.moveToNext();
								}
							}
							cursor.close();
						}
					}else if(source.equals("net")){
						String result = doGet("http://app.server.example/Recollect_delFragment.do?fragmentid=" + travelid);
						if(result.equals("1")){
							strsql = "delete from t_fragmentinfo where fragmentID={0}";
							dbHelper.excuteSql(strsql, new String[] {travelid+""});
						}
					}
					delResult = 1;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return delResult;
	}

    //更新所有目的地信息
	public static boolean getAllDestinationInfo(DatabaseHelper dbHelper,long updateDestInfoDate) {
		boolean bln = false;
		try {
			String strDatetime = "2000-01-01 00:00:01";
			if (updateDestInfoDate > 0) {
				Date updateTime = new Date(updateDestInfoDate * 1000);
				strDatetime = DateUtils.date2String("yyyy-MM-dd HH:mm:ss",
						updateTime);
			}
			strDatetime = SimpleCrypto.encode(strDatetime);
			String result = doGet("http://app.server.example/Destination_getAllDestinationInfo.do?updateTime="+ strDatetime);
			
			if(!result.equals("") && !result.equals("0")){
				JSONArray arr1=new JSONArray(result);
				for(int i=0;i<arr1.length();i++){
					try {
						T_destinationinfo dest = (T_destinationinfo) JsonUtils.parseJson2Obj(
								arr1.get(i).toString(), T_destinationinfo.class);
						if (dest != null) {
							dbHelper.insertOrUpdateEntity(dest);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bln;
	}

}
