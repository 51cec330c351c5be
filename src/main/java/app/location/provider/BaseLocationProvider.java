/*
 * Holds the state shared by the location providers: listener, last converted fix, start and
 * last-update times, timeout and the converter subclasses fill in. Subclasses call start and stop
 * here to keep that state, and isTimeout compares it with the clock.
 */
package app.location.provider;

import app.location.convert.LocationConverter;

import android.content.Context;
import android.util.Log;

import com.ralvalor.lbs.callback.XdjaLocationListener;
import com.ralvalor.lbs.location.XLocation;

public abstract class BaseLocationProvider implements LocationProviderApi {
    public final String tag = getClass().getSimpleName();

    public Context context;

    public LocationProviderApi provider;

    public XdjaLocationListener listener;

    public XLocation lastLocation;

    public boolean started;

    public long startTime;

    public long timeout;

    public long lastUpdateTime;

    public LocationConverter locationConverter;

    public BaseLocationProvider(Context context) {
        this.context = context.getApplicationContext();
        this.provider = this;
        this.started = false;

        // Virtual call made before any subclass constructor body or field initializer runs, so
        // initLocation sees only what the base has set.
        this.provider.initLocation();
    }

    /**
     * 设置定位监听器。
     * @param listener
     */
    public void setListener(XdjaLocationListener listener) {
        // A null listener is ignored, so once set the listener cannot be cleared through this
        // method.
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * 启动定位源并添加系统监听器。
     *
     * @return 若启动成功返回{@code true}，否则返回{@code false}。
     */
    public boolean start() {
        this.started = true;
        this.startTime = System.currentTimeMillis();
        Log.d(tag, this.getClass().getSimpleName() + " start");
        return true;
    }

    /**
     * 停止定位源并移除系统监听器。
     */
    public void stop() {
        this.started = false;
        // Clearing lastLocation makes isTimeout count from startTime again after the next start.
        this.lastLocation = null;
        this.startTime = 0;
        this.lastUpdateTime = 0;
        Log.d(tag, this.getClass().getSimpleName() + " stop");
    }

    /**
     * 判断定位是否超时。
     *
     * @return 如果定位超时返回{@code true}，否则返回{@code false}。
     */
    public boolean isTimeout() {
        if(!started) {
            return false;
        }
        // Before a first fix the limit runs from startTime, afterwards from the last update: with
        // timeout 20000 and start at 0, no fix yet gives true from 20001 ms on.
        if (lastLocation == null) {
            if (System.currentTimeMillis() - startTime > timeout) {
                return true;
            }
        } else {
            if (System.currentTimeMillis() - lastUpdateTime > timeout) {
                return true;
            }
        }
        return false;
    }
}
