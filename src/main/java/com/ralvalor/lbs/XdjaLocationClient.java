/*
 * Binds to XdjaLbsService, hands it the client's option over a Messenger, and passes the locations
 * it sends back to a registered listener. The constructor fills the option from config.properties
 * and wraps a main-looper handler in replyMessenger. startLocation binds, and onServiceConnected
 * sends the option with replyMessenger as the reply target. The isBind and messenger fields guard
 * binding, unbinding and later option changes.
 */
package com.ralvalor.lbs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import app.location.util.config.ConfigLoader;

import com.ralvalor.lbs.callback.XdjaLocationListener;
import com.ralvalor.lbs.config.Constants;
import com.ralvalor.lbs.location.XLocation;

import java.lang.ref.WeakReference;

public class XdjaLocationClient {
    public final String logTag = XdjaLocationClient.class.getSimpleName();

    public Context context;
    /**
     * 定位客户端的配置参数
     */
    public XdjaLocationClientOption mLocationOption;

    public XdjaLocationListener mLocationListener;

    /**
     * Runs on the main looper, so listener callbacks arrive on the main thread.
     */
    public LocationHandler handler;

    public Messenger messenger;

    public Messenger replyMessenger;

    /**
     * Set from the result of bindService, so a failed bind leaves it false and a later
     * startLocation tries again; cleared on unbind or disconnect.
     */
    public boolean isBind;

    public ConfigLoader config;

    /**
     * 服务连接
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(logTag, "onServiceConnected");
            messenger = new Messenger(service);
            Message msg = Message.obtain();
            msg.what = Constants.HandlerMessage.MESSAGE_SERVICE_CONNECTION;
            // The service gets the option as it stands at connect time; a setLocationOption call
            // made after this is not resent, and only changeUploadInterval sends the option again.
            msg.obj = mLocationOption;
            msg.replyTo = replyMessenger;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(logTag, "onServiceDisconnected");
            isBind = false;
        }
    };


    /**
     * @param context 参数为上下文环境
     * @throws IllegalArgumentException context为null时抛出
     */

    public XdjaLocationClient(@NonNull Context context) {
        if (context != null) {
            // Keeps the application context so the client does not hold on to an Activity;
            // ConfigLoader below still receives the caller's context.
            this.context = context.getApplicationContext();
        } else {
            throw new IllegalArgumentException("Context参数不能为null");
        }
        config = new ConfigLoader(context, "config.properties");
        mLocationOption = new XdjaLocationClientOption();
        handler = new LocationHandler(Looper.getMainLooper(), this);
        replyMessenger = new Messenger(handler);
        /*根据配置文件设置设置默认设置*/
        mLocationOption.setCellLocationIp(config.properties.getProperty("cellLocationdIP", "127.0.0.1"));
        mLocationOption.setCellLocationPort(config.getInt("cellLocationPort", 1080));
        mLocationOption.setUploadIp(config.properties.getProperty("uploadHost", "127.0.0.1"));
        mLocationOption.setUploadPort(config.getInt("uploadPort", 1080));
        // Uploading starts off with an interval of 2, so changeUploadInterval does nothing until
        // setUploadLocation(true) is called on this option or on a replacement.
        mLocationOption.setUploadInterval(2);
        mLocationOption.setUploadLocation(false);
    }

    public void setLocationOption(XdjaLocationClientOption xdjaLocationClientOption) {
        if (xdjaLocationClientOption != null) {
            // Stores the caller's instance, so later changes the caller makes to that object are
            // seen here.
            this.mLocationOption = xdjaLocationClientOption;
        } else {
            throw new IllegalArgumentException("XdjaLocationClientOption 参数不能为null");
        }
    }

    public XdjaLocationClientOption getLocationOption() {
        return mLocationOption;
    }

    /**
     * 修改定位结果的回传时间间隔
     *
     * @param interval 时间间隔
     */
    public void changeUploadInterval(int interval) {
        // With uploading off the call is a no-op and the interval is not even stored; otherwise
        // the whole option object is sent, not just the interval.
        if (mLocationOption.isUploadLocation()) {
            mLocationOption.setUploadInterval(interval);
            Message msg = Message.obtain();
            msg.what = Constants.HandlerMessage.MESSAGE_CHANGE_UPLOAD_INTERVAL;
            msg.obj = mLocationOption;
            // Before the service connects there is no messenger; the option, with the new interval,
            // reaches the service at connect.
            if (messenger != null) {
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        if (!isBind) {
            Intent bindIntent = new Intent(context, XdjaLbsService.class);
            isBind = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.d("dev", "isBind=" + isBind);
        }
    }

    public void stopLocation() {
        if (isBind) {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // the isBind check turns a second stopLocation into a no-op.
            context.unbindService(serviceConnection);
            isBind = false;
        }
    }

    /**
     * 注册定位监听器
     */
    public void setLocationListener(XdjaLocationListener listener) {
        // A null listener is ignored rather than clearing the current one;
        // unRegisterLocationListener does the clearing.
        if (listener != null) {
            this.mLocationListener = listener;
        }
    }

    /**
     * 反注定位监听器
     */
    public void unRegisterLocationListener() {
        this.mLocationListener = null;
    }

    public void updateLocation(XLocation location) {
        if (mLocationListener != null) {
            mLocationListener.onLocationChanged(location);
        }
    }

    private static class LocationHandler extends Handler {

        /**
         * Held weakly because replyMessenger, handed to the service, keeps this handler reachable;
         * once the client is collected, updates are dropped.
         */
        public final WeakReference<XdjaLocationClient> clientRef;

        public LocationHandler(Looper looper, XdjaLocationClient client) {
            super(looper);
            clientRef = new WeakReference<>(client);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Other message codes are ignored here.
                case Constants.HandlerMessage.MESSAGE_LOCATION_UPDATE:
                    XLocation location = (XLocation) msg.obj;
                    XdjaLocationClient client = clientRef.get();
                    if (client != null) {
                        client.updateLocation(location);
                    }
                    break;
            }
        }
    }
}
