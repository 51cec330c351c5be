/*
 * Runs four location providers, picks which fix to pass on, returns it to the bound client through
 * a Messenger, broadcasts it and on a timer posts the latest fix over HTTP. Provider callbacks,
 * client messages and start commands all end up on the main thread: messages and posted relays go
 * through a main-looper Handler, and onStartCommand runs there as a service callback. option is
 * the shared configuration, and applyOption must follow every change so the cell provider and the
 * upload schedule match it. Uploads run on the shared executor and read only the volatile current
 * fix.
 */
package com.ralvalor.lbs;

import static com.ralvalor.lbs.config.Constants.*;
import static com.ralvalor.lbs.config.Constants.HandlerMessage.*;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.location.ThreadPools;
import app.location.provider.AMapLocationProvider;
import app.location.provider.BaiduLocationProvider;
import app.location.provider.BaseLocationProvider;
import app.location.provider.CellLocationProvider;
import app.location.provider.GpsLocationProvider;
import app.location.util.PhoneHttpUtils;

import com.ralvalor.lbs.callback.XdjaLocationListener;
import com.ralvalor.lbs.location.XLocation;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 定位服务：运行各定位源，选出一个定位结果回传给客户端并广播，按配置上传到服务器。
 */
public class XdjaLbsService extends Service {
    public final String tag = XdjaLbsService.class.getSimpleName();

    public XdjaLocationClientOption option;

    /**
     * Taken from the connection message. It stays null until a client connects, and relay then
     * only broadcasts.
     */
    public Messenger replyTo;

    public Handler handler;

    public Messenger messenger;

    public CellLocationProvider cellProvider;

    /**
     * 定位源，按优先级排列：GPS、高德、百度、基站。
     */
    public BaseLocationProvider[] providers;

    /**
     * Same order as providers, so index i of enableExtras, enabled and providers names the same
     * source.
     */
    public final String[] enableExtras = {EXTRA_GPS_ENABLE, EXTRA_AMAP_ENBALE, EXTRA_BAIDU_ENABLE, EXTRA_BS_ENABLE};

    public final boolean[] enabled = {true, true, true, true};

    /**
     * True from startProviders until stopProviders. Enable intents start or stop a provider at
     * once only while this is set; otherwise they just record the choice.
     */
    public boolean locating;

    /**
     * 当前定位结果
     */
    public volatile XLocation location;

    /**
     * Null while uploading is off.
     */
    public ScheduledFuture<?> uploadTask;

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler makes handleMessage and every relay run on the main thread, one at
        // a time.
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        messenger = new Messenger(handler);
        // 客户端连接前使用与客户端相同的默认配置
        option = new XdjaLocationClient(this).getLocationOption();
        cellProvider = new CellLocationProvider(this);
        providers = new BaseLocationProvider[]{new GpsLocationProvider(this), new AMapLocationProvider(this),
                new BaiduLocationProvider(this), cellProvider};
        for (int i = 0; i < providers.length; i++) {
            // Copied into a final local so each listener remembers its provider's position, which
            // relay uses as its priority.
            final int index = i;
            providers[i].setListener(new XdjaLocationListener() {
                @Override
                public void onLocationChanged(XLocation location) {
                    // Providers may call back on their own threads. Posting moves relay onto the
                    // main thread, where providers and replyTo are read.
                    handler.post(() -> relay(index, location));
                }

                @Override
                public void onLocationError(String error) {
                    // Errors are only logged under the failing provider's tag; the client is not
                    // told.
                    Log.e(tag, providers[index].tag + ": " + error);
                }
            });
        }
        // Applies the default option so the cell provider has a server address and the upload
        // schedule is set before any client connects.
        applyOption();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_SERVICE_CONNECTION:
                // The client's option replaces the current one outright. Its replyTo becomes the
                // target for relayed fixes, and providers start straight away.
                option = (XdjaLocationClientOption) msg.obj;
                replyTo = msg.replyTo;
                applyOption();
                startProviders();
                return true;
            case MESSAGE_CHANGE_UPLOAD_INTERVAL:
                // Like a connection, but replyTo is kept and providers are not started; it only
                // re-applies an edited option.
                option = (XdjaLocationClientOption) msg.obj;
                applyOption();
                return true;
            case MESSAGE_STOP_LOCATION:
                stopProviders();
                return true;
        }
        // Returning false for unknown codes leaves the message to the Handler's own handling.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which matches no action and just returns
        // START_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START_SERVICE.equals(action)) {
            startProviders();
        } else if (ACTION_STOP_SERVICE.equals(action)) {
            stopProviders();
            stopSelf();
        } else if (ACTION_ENABLE_PROVIDE.equals(action)) {
            for (int i = 0; i < providers.length; i++) {
                // Only extras that are present change anything. For example, GPS false and AMap
                // false stop those two if they run, and leave Baidu and the cell source as they
                // are.
                if (intent.hasExtra(enableExtras[i])) {
                    enabled[i] = intent.getBooleanExtra(enableExtras[i], true);
                    if (locating && !enabled[i] && providers[i].started) {
                        providers[i].stop();
                    } else if (locating && enabled[i] && !providers[i].started) {
                        providers[i].start();
                    }
                }
            }
        } else if (ACTION_CHANGE_INTERVAL.equals(action)) {
            // A missing int extra keeps the current value. String extras are read only when
            // present, because getStringExtra returns null for a missing key.
            option.uploadInterval = intent.getIntExtra(EXTRA_UPLOAD_INTERVAL, option.uploadInterval);
            option.uploadPort = intent.getIntExtra(EXTRA_UPLOAD_PORT, option.uploadPort);
            option.cellLocationPort = intent.getIntExtra(EXTRA_CELL_PORT, option.cellLocationPort);
            if (intent.hasExtra(EXTRA_UPLOAD_IP)) {
                option.uploadIp = intent.getStringExtra(EXTRA_UPLOAD_IP);
            }
            if (intent.hasExtra(EXTRA_CELL_IP)) {
                option.cellLocationIp = intent.getStringExtra(EXTRA_CELL_IP);
            }
            // Hands the new cell server to the cell provider and restarts the upload timer with
            // the new interval.
            applyOption();
        }
        return START_STICKY;
    }

    public void startProviders() {
        // Set before starting so later enable intents act at once. The started check keeps a
        // source from being started twice.
        locating = true;
        for (int i = 0; i < providers.length; i++) {
            if (enabled[i] && !providers[i].started) {
                providers[i].start();
            }
        }
    }

    public void stopProviders() {
        locating = false;
        for (BaseLocationProvider provider : providers) {
            if (provider.started) {
                provider.stop();
            }
        }
    }

    /**
     * 只有优先级更高的定位源都未启动或已超时，才回传该定位源的结果。
     */
    public void relay(int index, XLocation location) {
        // For example, a Baidu fix (index 2) is dropped while GPS (index 0) is started with a
        // recent fix. Once GPS and AMap have both timed out or stopped, the same fix is relayed.
        for (int i = 0; i < index; i++) {
            if (providers[i].started && !providers[i].isTimeout()) {
                return;
            }
        }
        // Stored only when relayed, so uploads send the chosen source's fix rather than simply the
        // newest one.
        this.location = location;
        if (replyTo != null) {
            try {
                replyTo.send(Message.obtain(null, MESSAGE_LOCATION_UPDATE, location));
            } catch (RemoteException e) {
                // A failed send is only logged; the broadcast below still goes out.
                Log.e(tag, "relay failed", e);
            }
        }
        Intent intent = new Intent(ACTION_LOCATION_CHANGED);
        intent.putExtra(EXTRA_LOCATION, location);
        sendBroadcast(intent);
    }

    /**
     * 把配置交给基站定位源，并按配置重新安排上传。
     */
    public void applyOption() {
        cellProvider.cellLocationIp = option.cellLocationIp;
        cellProvider.cellLocationPort = option.cellLocationPort;
        if (uploadTask != null) {
            // cancel(false) lets an upload already under way finish. Without cancelling, the old
            // timer would keep running beside the new one.
            uploadTask.cancel(false);
        }
        // The first upload comes one interval after scheduling, then every uploadInterval seconds.
        // While uploading is on, an interval of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        uploadTask = !option.uploadLocation ? null : ThreadPools.getInstance().executor.scheduleAtFixedRate(
                this::upload, option.uploadInterval, option.uploadInterval, TimeUnit.SECONDS);
    }

    public void upload() {
        // Reads the volatile field once, so the null check and every parameter come from the same
        // fix even if relay replaces it meanwhile.
        XLocation location = this.location;
        if (location == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("provider", location.provider);
        params.put("latitude", String.valueOf(location.latitude));
        params.put("longitude", String.valueOf(location.longitude));
        params.put("accuracy", String.valueOf(location.accuracy));
        params.put("address", location.address == null ? "" : location.address);
        params.put("time", String.valueOf(location.time));
        // Every failure is caught, because an exception escaping a scheduleAtFixedRate task
        // suppresses all later runs.
        try {
            PhoneHttpUtils.httpPost("http://" + option.uploadIp + ":" + option.uploadPort + "/location", params);
        } catch (Exception e) {
            Log.e(tag, "upload failed", e);
        }
    }

    @Override
    public void onDestroy() {
        stopProviders();
        for (BaseLocationProvider provider : providers) {
            provider.onDestroy();
        }
        if (uploadTask != null) {
            uploadTask.cancel(false);
        }
        // Drops relays still queued from provider callbacks, so none runs after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
