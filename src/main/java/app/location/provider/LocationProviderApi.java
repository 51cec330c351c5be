/*
 * Lifecycle each location source offers to the service.
 */
package app.location.provider;

/**
 * 定位源接口。
 */
public interface LocationProviderApi {

    /**
     * 初始化定位源。
     */
    void initLocation();

    boolean start();

    void stop();

    void onDestroy();
}
