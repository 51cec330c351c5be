/*
 * Stand-in for the Baidu location SDK, which no registry serves: only the members that this
 * project calls. Not the vendor's code. Of the settings, only the scan span is used.
 */
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIsNeedAltitude(boolean needAltitude) {
    }

    public void setWifiCacheTimeOut(int timeout) {
    }

    public void setLocationMode(LocationMode mode) {
    }
}
