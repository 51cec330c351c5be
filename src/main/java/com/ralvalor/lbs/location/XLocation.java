/*
 * Serializable so a fix can travel as an Intent extra in the broadcast and as a Message object to
 * the client.
 */
package com.ralvalor.lbs.location;

import java.io.Serializable;

/**
 * 各定位源统一的定位结果。
 */
public class XLocation implements Serializable {

    public String provider;

    public double latitude;

    public double longitude;

    public float accuracy;

    public String address;

    public long time;

    public XLocation(String provider, double latitude, double longitude, float accuracy, String address, long time) {
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.address = address;
        this.time = time;
    }

    @Override
    public String toString() {
        // A null address prints as "null"; for example "gps 39.9,116.4 ±5.0m null @" followed by
        // the time.
        return provider + " " + latitude + "," + longitude + " ±" + accuracy + "m " + address + " @" + time;
    }
}
