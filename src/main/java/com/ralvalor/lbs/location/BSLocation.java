/*
 * Plain holder for the cell lookup reply: a status, a message and a list of results, each with
 * coordinates, radius and address.
 */
package com.ralvalor.lbs.location;

import java.util.List;

/**
 * 基站定位服务返回的JSON。
 */
public class BSLocation {

    public int status;

    public String msg;

    public List<Result> result;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<Result> getResult() {
        return result;
    }

    public static class Result {
        public double lat;

        public double lng;

        public float radius;

        public String address;
    }
}
