/*
 * Adapts the AMap location client to the shared provider base: the client asks for a high-accuracy
 * fix every 5000 ms with address data and caching off, and onLocationChanged converts each
 * successful result and forwards it to the listener. The base class holds the listener, last fix
 * and timing fields updated here and read by isTimeout.
 */
package app.location.provider;

import android.content.Context;

import app.location.convert.AMapConverter;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class AMapLocationProvider extends BaseLocationProvider implements LocationProviderApi, AMapLocationListener {

    public AMapLocationClient locationClient;
    public AMapLocationClientOption clientOption;

    public AMapLocationProvider(Context context) {
        super(context);
        super.locationConverter = new AMapConverter();
        // Twenty seconds, four request intervals, with no fix before isTimeout reports a timeout.
        super.timeout = 20 * 1000;
    }

    @Override
    public void initLocation() {
        locationClient = new AMapLocationClient(super.context);
        clientOption = new AMapLocationClientOption();
        /**设置定位间隔,单位毫秒。*/
        clientOption.setInterval(5000);
        clientOption.setNeedAddress(true); //设置是否返回地址信息
        //关闭缓存机制
        clientOption.setLocationCacheEnable(false);
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(clientOption);
    }

    @Override
    public boolean start() {
        // The client is null after onDestroy, so start rebuilds it with the same options as
        // initLocation.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(super.context);
            clientOption = new AMapLocationClientOption();
            /**设置定位间隔,单位毫秒。*/
            clientOption.setInterval(5000);
            clientOption.setNeedAddress(true); //设置是否返回地址信息
            //关闭缓存机制
            clientOption.setLocationCacheEnable(false);
            clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(clientOption);
        }
        /**设置定位监听*/
        locationClient.setLocationListener(this);

        locationClient.startLocation();

        // Called last; the base marks the provider started and stamps startTime, from which
        // isTimeout counts until a first fix.
        super.start();
        return true;
    }

    @Override
    public void stop() {
        if(locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.stopLocation();
        }
        super.stop();
    }

    @Override
    public void onDestroy() {
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation loc) {
        // A result counts only if present with error code 0; anything else goes to the listener as
        // an error with its error text.
        boolean isSuccess = loc != null && loc.getErrorCode() == 0;

        // Without a listener, fixes are dropped and lastUpdateTime stays unchanged, so isTimeout
        // can still report a timeout.
        if (super.listener != null) {
            if (isSuccess) {
                super.lastUpdateTime = System.currentTimeMillis();
                super.lastLocation = super.locationConverter.convert(loc);
                super.listener.onLocationChanged(super.lastLocation);
            } else {
                super.listener.onLocationError(loc == null ? "高德定位失败：无定位结果" : loc.getErrorInfo());
            }
        }
    }
}
