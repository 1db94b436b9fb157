/*
 * Describes one destination: its names in several forms, descriptive text, image and link
 * locations, a parent destination code, status, kind and flag values, counters, boundary
 * coordinate lists, and a center point with a surrounding range. The class carries @Table naming
 * t_destinationinfo, with destCode marked @Id and pKey marked @Transient. Every accessor stores or
 * returns its field unchanged, with no checks or conversions, so setters may be called in any
 * order.
 */
package com.melvavan.mod;

import com.galdeno.Id;
import com.galdeno.Table;
import com.galdeno.Transient;

@Table(name="t_destinationinfo")
public class T_destinationinfo {
	/**
	 * The key is a primitive int, so an object that never had setDestCode called reports 0 rather
	 * than null as its code.
	 */
	@Id
	int destCode;//目的地编号 主码 
	String destName;
	String destFullName;
	String destEnglishName;
	String destEnglishShort;
    String destDesc;
    int destHot;
    String destWords;
    String destPhotoFile;
    String destPhotoPath;
    String destInfoUrl;
    /**
     * Refers to another destination by its code and is 0 when unset; nothing here checks that the
     * code exists or that it differs from destCode.
     */
    int parentDestCode;
    /**
     * Status, kind and flag are boxed Short values that stay null until set. Unboxing one to a
     * short at a call site throws NullPointerException while it is unset.
     */
    Short destStatus;
    Short destKind;
    Short destFlag;
    /**
     * The three counters are stored exactly as given; nothing here increments them or keeps them
     * non-negative.
     */
    int travelsCount;
    int photoCount;
    int visitorCount;
    /**
     * Each list is held as one string and is not split or parsed here, so nothing keeps the
     * latitude and longitude lists the same length.
     */
    String latitudeList;
    String longitudeList;
    double destCenterLat;//地点纬度
    double destCenterLng;//地点经度
    int destAroundRange;//周边范围
    int destAirPlace;
    @Transient
    String pKey;
    public int getDestAroundRange( ) {
        return destAroundRange;
    }
    
    public void setDestAroundRange ( int destAroundRange) {
       this.destAroundRange = destAroundRange;
    }
	public double getDestCenterLng() {
		return destCenterLng;
	}
	public void setDestCenterLng(double destCenterLng) {
		this.destCenterLng = destCenterLng;
	}
	public double getDestCenterLat() {
		return destCenterLat;
	}
	public void setDestCenterLat(double destCenterLat) {
		this.destCenterLat = destCenterLat;
	}
	public Short getDestStatus() {
		return destStatus;
	}

	public void setDestStatus(Short destStatus) {
		this.destStatus = destStatus;
	}
	public void setPKey(String PKey)
    {
    	pKey = PKey;
    }
    public String getPKey()
    {
    	return pKey;
    }
    public void setDestCode(int DestCode)
    {
    	destCode = DestCode;
    }
    public int getDestCode()
    {
    	return destCode;
    }
    public void setDestName(String DestName)
    {
    	destName = DestName;
    }
    public String getDestName()
    {
    	return destName;
    }
    public void setDestFullName(String DestFullName)
    {
    	destFullName = DestFullName;
    }
    public String getDestFullName()
    {
    	return destFullName;
    }
    public void setDestEnglishName(String DestEnglishName)
    {
    	destEnglishName = DestEnglishName;
    }
    public String getDestEnglishName()
    {
    	return destEnglishName;
    }
    public void setDestEnglishShort(String DestEnglishShort)
    {
    	destEnglishShort = DestEnglishShort;
    }
    public String getDestEnglishShort()
    {
    	return destEnglishShort;
    }
    public void setDestDesc(String DestDesc)
    {
    	destDesc = DestDesc;
    }
    public String getDestDesc()
    {
    	return destDesc;
    }
    public void setDestWords(String DestWords)
    {
    	destWords = DestWords;
    }
    public String getDestWords()
    {
    	return destWords;
    }
    public void setDestKind(Short DestKind)
    {
    	destKind = DestKind;
    }
    public Short getDestKind()
    {
    	return destKind;
    }
    public void setParentDestCode(int ParentDestCode)
    {
    	parentDestCode = ParentDestCode;
    }
    public int getParentDestCode()
    {
    	return parentDestCode;
    }
    public void setDestPhotoPath(String DestPhotoPath)
    {
    	destPhotoPath = DestPhotoPath;
    }
    public String getDestPhotoPath()
    {
    	return destPhotoPath;
    }
    public void setDestPhotoFile(String DestPhotoFile)
    {
    	destPhotoFile = DestPhotoFile;
    }
    public String getDestPhotoFile()
    {
    	return destPhotoFile;
    }
    public void setDestInfoUrl(String DestInfoUrl)
    {
    	destInfoUrl = DestInfoUrl;
    }
    public String getDestInfoUrl()
    {
    	return destInfoUrl;
    }
    public void setDestHot(int DestHot)
    {
    	destHot = DestHot;
    }
    public int getDestHot()
    {
    	return destHot;
    }
    public void setTravelsCount(int TravelsCount)
    {
    	travelsCount = TravelsCount;
    }
    public int getTravelsCount()
    {
    	return travelsCount;
    }
    public void setPhotoCount(int PhotoCount)
    {
    	photoCount = PhotoCount;
    }
    public int getPhotoCount()
    {
    	return photoCount;
    }
    public void setVisitorCount(int VisitorCount)
    {
    	visitorCount = VisitorCount;
    }
    public int getVisitorCount()
    {
    	return visitorCount;
    }
    public void setLongitudeList(String LongitudeList)
    {
    	longitudeList = LongitudeList;
    }
    public String getLongitudeList()
    {
    	return longitudeList;
    }
    public void setLatitudeList(String LatitudeList)
    {
    	latitudeList = LatitudeList;
    }
    public String getLatitudeList()
    {
    	return latitudeList;
    }
    
    public void setDestFlag(Short DestFlag)
    {
    	destFlag = DestFlag;
    }
    public Short getDestFlag()
    {
    	return destFlag;
    }
	public void setDestAirPlace(int DestAirPlace)
    {
		this.destAirPlace = DestAirPlace;
    }
    public int getDestAirPlace()
    {
		return destAirPlace;
    }
}
