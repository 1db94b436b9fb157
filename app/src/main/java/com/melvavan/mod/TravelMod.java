/*
 * Groups a member's photo entries into one travel record, with its name, description, cover
 * details, time span, and upload and sync state. The FragmentMod entries live in lstFragment.
 * fragmentInfoIDs and photoCount are separate strings, and nothing here keeps them in step with
 * that list. All methods are plain accessors that store or return values unchanged.
 */
package com.melvavan.mod;

import java.util.ArrayList;

public class TravelMod {
	Integer travelsID;
	String travelCoverFrom;
	String localPicName;
	String fragmentInfoIDs;
	String memberNo;
	String travelName;
	String travelDesc;
	String travelCover;
	String photoCount;
	String beginTime;
	String endTime;
	/**
	 * Starts as an empty list, so getLstFragment returns a non-null list unless
	 * setLstFragment(null) was called.
	 */
	ArrayList<FragmentMod> lstFragment = new ArrayList<FragmentMod>();

	/**
	 * A new record starts at upload state 0. Because travelStatus and isUpdate below are ints that
	 * also start at 0, it likewise starts at status code 0 and with no image update.
	 */
	int uploadStatus = 0; // 0:等待上传；1：上传成功；2：上传失败;3部分成功
	String uniqueID = "";
	String serverTravelID;
	String coverUrl; // 封面图片在服务器的路径
	int isUpdate; // 是否更新图片 0不更新 1更新图片
	int travelStatus; // 1可用遭记 2不可用遭记 0遭记下载中
						
	/**
	 * Starts at 0. No method here increments it, so counting failures is left to whoever calls
	 * setUploadFailedTimes.
	 */
	int uploadFailedTimes=0;
    String publishTime;
    public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public int getUploadFailedTimes() {
		return uploadFailedTimes;
	}

	public void setUploadFailedTimes(int uploadFailedTimes) {
		this.uploadFailedTimes = uploadFailedTimes;
	}
						
	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public int getTravelStatus() {
		return travelStatus;
	}

	public void setTravelStatus(int travelStatus) {
		this.travelStatus = travelStatus;
	}

	public String getServerTravelID() {
		return serverTravelID;
	}

	public void setServerTravelID(String serverTravelID) {
		this.serverTravelID = serverTravelID;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public int getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public Integer getTravelsID() {
		return travelsID;
	}

	public void setTravelsID(Integer travelsID) {
		this.travelsID = travelsID;
	}

	public String getTravelCoverFrom() {
		return travelCoverFrom;
	}

	public void setTravelCoverFrom(String travelCoverFrom) {
		this.travelCoverFrom = travelCoverFrom;
	}

	public String getLocalPicName() {
		return localPicName;
	}

	public void setLocalPicName(String localPicName) {
		this.localPicName = localPicName;
	}

	public String getFragmentInfoIDs() {
		return fragmentInfoIDs;
	}

	public void setFragmentInfoIDs(String fragmentInfoIDs) {
		this.fragmentInfoIDs = fragmentInfoIDs;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getTravelName() {
		return travelName;
	}

	public void setTravelName(String travelName) {
		this.travelName = travelName;
	}

	public String getTravelDesc() {
		return travelDesc;
	}

	public void setTravelDesc(String travelDesc) {
		this.travelDesc = travelDesc;
	}

	public String getTravelCover() {
		return travelCover;
	}

	public void setTravelCover(String travelCover) {
		this.travelCover = travelCover;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(String photoCount) {
		this.photoCount = photoCount;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns the live list, so adding or removing entries through the result changes this
	 * record's own list.
	 */
	public ArrayList<FragmentMod> getLstFragment() {
		return lstFragment;
	}

	/**
	 * Keeps the caller's list reference without copying, so later changes to that list show up
	 * here too.
	 */
	public void setLstFragment(ArrayList<FragmentMod> lstFragment) {
		this.lstFragment = lstFragment;
	}
}
