/*
 * Holds the data of one photo entry: its owner's member number, file names and local paths,
 * capture time and place, size and orientation, and its upload and publish flags. Each getter and
 * setter pair stores or returns its field as given, with no checks, conversion or copying. No
 * method depends on another, so fields can be set in any order. TravelMod keeps a list of these
 * objects.
 */
package com.melvavan.mod;

public class FragmentMod {
	/**
	 * Fields have package access, so other classes in com.melvavan.mod can read and write them
	 * directly without going through the accessors.
	 */
	String framentID;
	/**
	 * Boxed Integer, so it stays null until setID is called; its accessors are named getID and
	 * setID rather than after the field.
	 */
	Integer id;
	String photoName;
	String memberNo;
	String orgPhotoName;
	int photoType;
	String photoDesc;
	String photoTime;
	/**
	 * Longitude and latitude default to 0.0, so a record whose location was never set cannot be
	 * told apart from one at coordinates 0,0.
	 */
	double longitude;
	double latitude;
	String photoAddress;
	int uploadStatus;
	int source;
	String photoPath;
	String smallPicPath;
	int isPublish;
	/**
	 * Starts as an empty string rather than null, so callers can compare or concatenate it before
	 * setUniqueID runs; setUniqueID(null) would remove that guarantee.
	 */
	String uniqueID="";
	
    /**
     * Width, height and direction default to 0 and are stored as given; nothing here reads them
     * from the image file.
     */
    int photoWidth=0;
    int photoHeight=0;
    int photoDirection=0;
    String destName;
    String destCode;
    String cellWifiInfo;
    int operationType=0;//0为默认值
    public int getOperationType() {
		return operationType;
	}
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}
	public String getCellWifiInfo() {
		return cellWifiInfo;
	}
	public void setCellWifiInfo(String cellWifiInfo) {
		this.cellWifiInfo = cellWifiInfo;
	}
	public String getDestName() {
		return destName;
	}
	public void setDestName(String destName) {
		this.destName = destName;
	}
	public String getDestCode() {
		return destCode;
	}
	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}
	public int getPhotoWidth() {
		return photoWidth;
	}
	public void setPhotoWidth(int photoWidth) {
		this.photoWidth = photoWidth;
	}
	public int getPhotoHeight() {
		return photoHeight;
	}
	public void setPhotoHeight(int photoHeight) {
		this.photoHeight = photoHeight;
	}
	public int getPhotoDirection() {
		return photoDirection;
	}
	public void setPhotoDirection(int photoDirection) {
		this.photoDirection = photoDirection;
	}

	public String getUniqueID() {
		return uniqueID;
	}
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
	public Integer getID() {
		return id;
	}
	public void setID(Integer iD) {
		id = iD;
	}
	public String getPhotoName() {
		return photoName;
	}
	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}
	public String getMemberNo() {
		return memberNo;
	}
	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}
	public int getPhotoType() {
		return photoType;
	}
	public void setPhotoType(int photoType) {
		this.photoType = photoType;
	}
	public String getPhotoDesc() {
		return photoDesc;
	}
	public void setPhotoDesc(String photoDesc) {
		this.photoDesc = photoDesc;
	}
	public String getPhotoTime() {
		return photoTime;
	}
	/**
	 * The time is kept as free text; no format is parsed or enforced here.
	 */
	public void setPhotoTime(String photoTime) {
		this.photoTime = photoTime;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public int getUploadStatus() {
		return uploadStatus;
	}
	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
	public String getFramentID() {
		return framentID;
	}
	public void setFramentID(String framentID) {
		this.framentID = framentID;
	}
	public int getSource() {
		return source;
	}
	public void setSource(int source) {
		this.source = source;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public String getSmallPicPath() {
		return smallPicPath;
	}
	public void setSmallPicPath(String smallPicPath) {
		this.smallPicPath = smallPicPath;
	}
	public int getIsPublish() {
		return isPublish;
	}
	public void setIsPublish(int isPublish) {
		this.isPublish = isPublish;
	}
	public String getOrgPhotoName() {
		return orgPhotoName;
	}
	public void setOrgPhotoName(String orgPhotoName) {
		this.orgPhotoName = orgPhotoName;
	}
	public String getPhotoAddress() {
		return photoAddress;
	}
	public void setPhotoAddress(String photoAddress) {
		this.photoAddress = photoAddress;
	}
}
