/*
 * Holds the settings the client passes to the location service: the cell-location server address
 * and port, the upload server address and port, the upload interval, and whether uploading is on.
 * The fields are public and the setters store values unchecked, so any value is kept, including
 * null or a negative port.
 */
package com.ralvalor.lbs;

public class XdjaLocationClientOption {
    public String cellLocationIp;

    public int cellLocationPort;

    public String uploadIp;

    public int uploadPort;

    /**
     * Sent to the service again only by changeUploadInterval, and only while uploadLocation is
     * true.
     */
    public int uploadInterval;

    public boolean uploadLocation;

    public String getCellLocationIp() {
        return cellLocationIp;
    }

    public void setCellLocationIp(String cellLocationIp) {
        this.cellLocationIp = cellLocationIp;
    }

    public int getCellLocationPort() {
        return cellLocationPort;
    }

    public void setCellLocationPort(int cellLocationPort) {
        this.cellLocationPort = cellLocationPort;
    }

    public String getUploadIp() {
        return uploadIp;
    }

    public void setUploadIp(String uploadIp) {
        this.uploadIp = uploadIp;
    }

    public int getUploadPort() {
        return uploadPort;
    }

    public void setUploadPort(int uploadPort) {
        this.uploadPort = uploadPort;
    }

    public int getUploadInterval() {
        return uploadInterval;
    }

    public void setUploadInterval(int uploadInterval) {
        this.uploadInterval = uploadInterval;
    }

    public boolean isUploadLocation() {
        return uploadLocation;
    }

    public void setUploadLocation(boolean uploadLocation) {
        this.uploadLocation = uploadLocation;
    }
}
