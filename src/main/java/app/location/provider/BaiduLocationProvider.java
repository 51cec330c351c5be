/*
 * Adapts the Baidu LocationClient to the shared provider base: the client returns bd09ll
 * coordinates every 5000 ms in high-accuracy mode with GPS, address, description, direction and
 * altitude, and onReceiveLocation converts each accepted result and forwards it to the listener.
 * onDestroy stops the client and clears the base state before dropping the client and its options,
 * and start builds both again whenever the client is null.
 */
package app.location.provider;

import android.content.Context;

import app.location.convert.BaiduConverter;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLocationProvider extends BaseLocationProvider implements LocationProviderApi, BDLocationListener {

    public LocationClient locationClient;

    public LocationClientOption clientOption;

    public BaiduLocationProvider(Context context) {
        super(context);
        super.locationConverter = new BaiduConverter();
        // Twenty seconds, four scan spans, before isTimeout reports that no fix has arrived.
        super.timeout = 20 * 1000;
    }

    @Override
    public void initLocation() {
        // Runs inside the base constructor, so it reads the base context field, already the
        // application context, rather than the constructor argument.
        clientOption = new LocationClientOption();
        /**设置坐标类型为百度经纬度*/
        clientOption.setCoorType("bd09ll");
        /**设置发起定位请求的间隔时间为5000ms*/
        clientOption.setScanSpan(5000);
        /**打开GPS*/
        clientOption.setOpenGps(true);
        /**设置是否需要地址信息*/
        clientOption.setIsNeedAddress(true);
        /**返回的定位结果包含位置描述*/
        clientOption.setIsNeedLocationDescribe(true);
        /**返回的定位结果包含手机机头的方向*/
        clientOption.setNeedDeviceDirect(true);
        /**设置是否当gps有效时输出gps结果*/
        clientOption.setLocationNotify(true);
        /**设置是否需要海拔高度信息*/
        clientOption.setIsNeedAltitude(true);
        /**设置使用缓存服务的超时时间*/
        clientOption.setWifiCacheTimeOut(60000);
        /**设置定位模式为高精度*/
        clientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient = new LocationClient(context);
        locationClient.setLocOption(clientOption);
    }

    @Override
    public boolean start() {
        // Null after onDestroy; the options rebuilt here match initLocation, with the cache
        // timeout written as 60 * 1000.
        if (locationClient == null) {
            clientOption = new LocationClientOption();
            /**设置坐标类型为百度经纬度*/
            clientOption.setCoorType("bd09ll");
            /**设置发起定位请求的间隔时间为5000ms*/
            clientOption.setScanSpan(5000);
            /**打开GPS*/
            clientOption.setOpenGps(true);
            /**设置是否需要地址信息*/
            clientOption.setIsNeedAddress(true);
            /**返回的定位结果包含位置描述*/
            clientOption.setIsNeedLocationDescribe(true);
            /**返回的定位结果包含手机机头的方向*/
            clientOption.setNeedDeviceDirect(true);
            /**设置是否当gps有效时输出gps结果*/
            clientOption.setLocationNotify(true);
            /**设置是否需要海拔高度信息*/
            clientOption.setIsNeedAltitude(true);
            /**设置使用缓存服务的超时时间*/
            clientOption.setWifiCacheTimeOut(60 * 1000);
            /**设置定位模式为高精度*/
            clientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationClient = new LocationClient(context);
            locationClient.setLocOption(clientOption);
        }
        /**设置定位监听*/
        locationClient.registerLocationListener(this);

        locationClient.start();

        // Called after the client starts, so startTime marks the moment requests began.
        super.start();
        return true;
    }

    @Override
    public void stop() {
        if(locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.stop();
        }
        super.stop();
    }

    @Override
    public void onReceiveLocation(BDLocation loc) {
        // Only GPS, offline and network result types are accepted; any other type is passed to the
        // listener with its type description.
        boolean isSuccess = loc != null && (loc.getLocType() == BDLocation.TypeGpsLocation || loc.getLocType() == BDLocation.TypeOffLineLocation
                || loc.getLocType() == BDLocation.TypeNetWorkLocation);
        // With no listener, results are dropped and lastUpdateTime is not refreshed, so isTimeout
        // may report a timeout.
        if (super.listener != null) {
            if (isSuccess) {
                super.lastUpdateTime = System.currentTimeMillis();
                super.lastLocation = super.locationConverter.convert(loc);
                super.listener.onLocationChanged(super.lastLocation);
            } else {
                super.listener.onLocationError(loc == null ? "百度定位失败：无定位结果" : loc.getLocTypeDescription());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the client and clears base state as stop does, then drops client and options so
        // the next start builds new ones.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.stop();
        }
        super.stop();
        locationClient = null;
        clientOption = null;
    }
}
