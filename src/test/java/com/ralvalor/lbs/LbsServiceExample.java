package com.ralvalor.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvalor.lbs.callback.XdjaLocationListener;
import com.ralvalor.lbs.location.XLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/**
 * Starts the service in its host, Robolectric, and uses it as a caller app would; not part of the
 * test run. Start the stand-in server first, then: mvn -q test -Dtest=LbsServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class LbsServiceExample {

    @Test
    public void run() throws InterruptedException {
        // the host's part
        ServiceController<XdjaLbsService> service = LbsHost.host();
        // Fed before the client starts, so a cell is there whenever the cell provider looks.
        LbsHost.feedCell(4301, 20814337);

        // a caller app's part
        XdjaLocationClient client = new XdjaLocationClient(RuntimeEnvironment.getApplication());
        client.setLocationListener(new XdjaLocationListener() {
            @Override
            public void onLocationChanged(XLocation location) {
                System.out.println("fix: " + location);
            }

            @Override
            public void onLocationError(String error) {
                System.out.println("error: " + error);
            }
        });
        // Set before startLocation so the option sent on connection already has upload on.
        client.getLocationOption().setUploadLocation(true);
        client.startLocation();

        // GPS fixes for a few seconds; once GPS and the others time out, the cell gives the fix
        for (int second = 0; second < 45; second++) {
            // idleFor advances the looper clock; the real sleep below gives pool and SDK threads
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            if (second % 5 == 0 && second <= 10) {
                // Fixes at seconds 0, 5 and 10, latitudes 39.9042, 39.90425 and 39.9043; GPS then
                // times out near second 30.
                LbsHost.feedGps(39.9042 + second * 0.00001, 116.4074);
            }
            Thread.sleep(1000);
        }
        client.stopLocation();
        service.destroy();
    }
}
