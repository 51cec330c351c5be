/*
 * Shared string keys and message codes for the location service and its clients: intent actions,
 * intent extra names, and the what values of Messenger messages. The client sends
 * MESSAGE_SERVICE_CONNECTION on connect and MESSAGE_CHANGE_UPLOAD_INTERVAL on interval changes,
 * and its handler acts only on MESSAGE_LOCATION_UPDATE.
 */
package com.ralvalor.lbs.config;

public class Constants {

    public static final String ACTION_START_SERVICE = "android.intent.action.lbs.START_SERVICE";

    public static final String ACTION_STOP_SERVICE = "android.intent.action.lbs.STOP_SERVICE";

    public static final String ACTION_ENABLE_PROVIDE = "android.intent.action.lbs.ENABLE_PROVIDER";

    public static final String ACTION_CHANGE_INTERVAL = "android.intent.action.lbs.CHANGE_INTERVAL";

    public static final String ACTION_LOCATION_CHANGED = "com.ralvalor.intent.action.location_changed";

    public static final String EXTRA_GPS_ENABLE = "gps_enable";

    public static final String EXTRA_BS_ENABLE = "bs_enable";

    public static final String EXTRA_BAIDU_ENABLE = "baidu_enable";

    public static final String EXTRA_AMAP_ENBALE = "amap_enable";

    public static final String EXTRA_UPLOAD_INTERVAL = "upload_interval";

    public static final String EXTRA_UPLOAD_IP = "upload_ip";

    public static final String EXTRA_UPLOAD_PORT = "upload_port";

    public static final String EXTRA_CELL_IP = "cell_ip";

    public static final String EXTRA_CELL_PORT = "cell_port";

    public static final String EXTRA_LOCATION = "location";

    public static class HandlerMessage {

        /**
         * Receivers switch on msg.what, so each code must stay distinct, and both sides must read
         * these same constants.
         */
        public static final int MESSAGE_SERVICE_CONNECTION = 1;

        public static final int MESSAGE_LOCATION_UPDATE = 2;

        public static final int MESSAGE_CHANGE_UPLOAD_INTERVAL = 3;

        public static final int MESSAGE_STOP_LOCATION = 4;

    }
}
