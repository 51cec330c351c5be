/*
 * Stand-in for the Baidu location SDK, which no registry serves: only the members that this
 * project calls. Not the vendor's code; the type values are this stand-in's own.
 */
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 1;

    public static final int TypeNetWorkLocation = 2;

    public static final int TypeOffLineLocation = 3;

    public static final int TypeNoPermission = 4;

    private final int locType;

    private final String locTypeDescription;

    private double latitude;

    private double longitude;

    private float radius;

    BDLocation(int locType, String locTypeDescription) {
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
    }

    BDLocation(int locType, double latitude, double longitude, float radius) {
        this(locType, null);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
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

    /** The stand-in has no geocoder. */
    public String getAddrStr() {
        return null;
    }
}
