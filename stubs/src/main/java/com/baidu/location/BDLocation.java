// Stand-in for the Baidu location SDK: one fix as LocationClient reports it.
package com.baidu.location;

public class BDLocation {
    /** Baidu's result type for a fix from the network. */
    public static final int TypeNetWorkLocation = 161;
    /** Baidu's result type when an offline request finds no fix (both axes Double.MIN_VALUE). */
    public static final int TypeOffLineLocationFail = 67;

    private final double latitude;
    private final double longitude;
    private final float radius;
    private final String addrStr;
    private final int locType;

    BDLocation(double latitude, double longitude, float radius, String addrStr, int locType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.addrStr = addrStr;
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public int getLocType() {
        return locType;
    }
}
