// Stand-in for the Baidu location SDK: the request options; only the scan span changes what the
// stand-in does.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;

    /**
     * Ignored in this stub; in Baidu's SDK it turns on GPS fixes.
     */
    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    public void setPriority(int priority) {
    }

    public void setPoiExtraInfo(boolean poiExtraInfo) {
    }

    public void setAddrType(String addrType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
