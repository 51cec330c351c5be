/*
 * Robolectric tests drive XdjaLocationClient against a service controller that LbsHost.host()
 * supplies before each test. The client's listener records every fix and asserts that it arrives
 * on the main looper. The tests check option defaults and null rejection, that repeated start and
 * stop calls bind and unbind only once with fixes reaching the listener, and that upload-interval
 * changes reach the service only while upload is on. The main looper has to be idled after
 * startLocation so the bind and connection callbacks run before the assertions.
 */
package com.ralvalor.lbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import app.location.util.config.ConfigLoader;

import com.ralvalor.lbs.callback.XdjaLocationListener;
import com.ralvalor.lbs.location.XLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XdjaLocationClientTest {

    Application app = RuntimeEnvironment.getApplication();

    ServiceController<XdjaLbsService> service;

    XdjaLocationClient client;

    List<XLocation> received = new ArrayList<>();

    @Before
    public void setUp() {
        service = LbsHost.host();
        client = new XdjaLocationClient(app);
        client.setLocationListener(new XdjaLocationListener() {
            @Override
            public void onLocationChanged(XLocation location) {
                // Each fix must be delivered on the main looper, not on a worker thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                received.add(location);
            }

            @Override
            public void onLocationError(String error) {
            }
        });
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void optionDefaultsComeFromConfigAndNullsAreRejected() {
        XdjaLocationClientOption option = client.getLocationOption();
        assertEquals("127.0.0.1", option.cellLocationIp);
        assertEquals(1080, option.cellLocationPort);
        assertEquals("127.0.0.1", option.uploadIp);
        assertEquals(1080, option.uploadPort);
        assertEquals(2, option.uploadInterval);
        assertFalse(option.uploadLocation);
        assertEquals("127.0.0.1", client.config.properties.getProperty("cellLocationdIP"));
        // A properties file that cannot be found yields the given default, here 5.
        assertEquals(5, new ConfigLoader(app, "missing.properties").getInt("uploadPort", 5));
        // A client built from an Activity keeps the application context, not the Activity.
        assertSame(app, new XdjaLocationClient(Robolectric.buildActivity(Activity.class).get()).context);
        assertThrows(IllegalArgumentException.class, () -> new XdjaLocationClient(null));
        assertThrows(IllegalArgumentException.class, () -> client.setLocationOption(null));
    }

    @Test
    public void startLocationBindsOnceAndFixesReachTheListener() {
        // The assertions below still read fixes from the setUp listener, so passing null must not
        // clear it.
        client.setLocationListener(null);
        client.startLocation();
        client.startLocation();
        // Idling runs the queued bind and connection callbacks; without it, the counts below would
        // see nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // The second startLocation must not bind again, so the connection appears exactly once.
        assertEquals(1, Collections.frequency(shadowOf(app).getBoundServiceConnections(), client.serviceConnection));

        // No idle follows, so the fix must reach the listener without a queued main-looper task.
        LbsHost.feedGps(39.9, 116.4);
        assertEquals("gps", received.get(0).provider);
        assertEquals(39.9, received.get(0).latitude, 1e-9);

        client.stopLocation();
        client.stopLocation();
        // Stopping twice unbinds only once and leaves the client marked unbound.
        assertEquals(1, Collections.frequency(shadowOf(app).getUnboundServiceConnections(), client.serviceConnection));
        assertFalse(client.isBind);
    }

    @Test
    public void changeUploadIntervalReachesTheServiceOnlyWithUploadOn() {
        client.startLocation();
        shadowOf(Looper.getMainLooper()).idle();
        client.changeUploadInterval(7);
        shadowOf(Looper.getMainLooper()).idle();
        // With upload off, the requested interval of 7 is ignored: the service keeps the default
        // of 2 and starts no upload task.
        assertEquals(2, service.get().option.uploadInterval);
        assertNull(service.get().uploadTask);

        // getLocationOption returns the client's live option, so this turns upload on for later
        // calls.
        client.getLocationOption().setUploadLocation(true);
        client.changeUploadInterval(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, service.get().option.uploadInterval);
        assertNotNull(service.get().uploadTask);

        // before the service has connected, the interval goes with the option at connect
        XdjaLocationClient early = new XdjaLocationClient(app);
        early.getLocationOption().setUploadLocation(true);
        early.startLocation();
        early.changeUploadInterval(9);
        shadowOf(Looper.getMainLooper()).idle();
        // The interval of 9, set before the connection existed, is applied once idling lets the
        // service connect.
        assertEquals(9, service.get().option.uploadInterval);
    }
}
