/*
 * Robolectric tests for single providers outside the service. Each provider gets a listener that
 * queues its fixes and errors in order; the test drives the provider or its SDK callbacks
 * directly, then checks what arrived. The cases cover missing permissions, conversion of GPS and
 * AMap fixes, the 20-second timeout and cell lookups against a local HTTP server loaded from a
 * cells file.
 */
package app.location.provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.ralvalor.lbs.LbsHost;
import com.ralvalor.lbs.callback.XdjaLocationListener;
import com.ralvalor.lbs.location.XLocation;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.LbsStandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocationProvidersTest {

    Application app = RuntimeEnvironment.getApplication();

    /** Fixes (XLocation) and errors (String) in the order they come. */
    LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    <T extends BaseLocationProvider> T listenTo(T provider) {
        // Both callbacks feed one queue, so a test can check the order and type of results. The
        // queue is thread-safe because AMap calls back on its own threads.
        provider.setListener(new XdjaLocationListener() {
            @Override
            public void onLocationChanged(XLocation location) {
                results.add(location);
            }

            @Override
            public void onLocationError(String error) {
                results.add(error);
            }
        });
        return provider;
    }

    Object cellResult(int port, int tac, int ci) throws InterruptedException {
        // A fresh provider on each call, pointed at the local server. All calls share one results
        // queue, so each call is expected to add exactly one result.
        CellLocationProvider cell = listenTo(new CellLocationProvider(app));
        cell.cellLocationIp = "127.0.0.1";
        cell.cellLocationPort = port;
        LbsHost.feedCell(tac, ci);
        CellLocationProvider.collectCellInfo(cell);
        // Waits up to 10 seconds, returning null if nothing arrived in time.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void withoutPermissionGpsAndBaiduReportErrors() {
        GpsLocationProvider gps = listenTo(new GpsLocationProvider(app));
        // This test grants no permission, so start fails, reports an error and leaves the provider
        // not started.
        assertFalse(gps.start());
        assertFalse(gps.started);
        // Two separate Baidu providers: a failed start and a null SDK result each report one
        // error, which makes three strings together with the GPS error.
        listenTo(new BaiduLocationProvider(app)).start();
        listenTo(new BaiduLocationProvider(app)).onReceiveLocation(null);
        assertEquals(3, results.size());
        assertTrue(results.stream().allMatch(result -> result instanceof String));
    }

    @Test
    public void gpsAndAMapTurnFixesIntoXLocationsAndAMapErrorsAreReported() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(LbsHost.locationManager()).setProviderEnabled("gps", true);
        GpsLocationProvider gps = listenTo(new GpsLocationProvider(app));
        AMapLocationProvider amap = listenTo(new AMapLocationProvider(app));
        AMapLocation failure = new AMapLocation("");
        // A failed AMap result reaches the listener as an error string that begins with the SDK's
        // error info.
        failure.setErrorCode(12);
        failure.setErrorInfo("no permission");
        amap.onLocationChanged(failure);
        assertTrue(((String) results.poll()).startsWith("no permission"));
        amap.onLocationChanged(null);
        // A null result is reported as an error too.
        assertTrue(results.poll() instanceof String);

        assertTrue(gps.start());
        amap.start();
        LbsHost.feedGps(39.9, 116.4);
        // feedGps idles the main looper, so the GPS fix is already queued when it returns.
        assertEquals("gps", ((XLocation) results.poll()).provider);
        // Stopped so that later platform fixes yield only AMap results.
        gps.stop();
        // AMap turns the platform's fixes into its own at its interval, on its own threads
        for (int i = 0; i < 40 && results.stream().noneMatch(r -> r instanceof XLocation); i++) {
            LbsHost.feedGps(39.9, 116.4);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        XLocation fix = (XLocation) results.stream().filter(r -> r instanceof XLocation).findFirst().get();
        assertEquals("amap", fix.provider);
        // AMap passes the platform coordinates through to within 0.01 degrees.
        assertEquals(39.9, fix.latitude, 0.01);
        amap.stop();
    }

    @Test
    public void timeoutAfterTwentySecondsWithoutAFix() {
        GpsLocationProvider gps = new GpsLocationProvider(app);
        // A provider that was never started is never timed out.
        assertFalse(gps.isTimeout());
        gps.started = true;
        // Started 21 seconds ago with no fix, which is past the 20-second limit.
        gps.startTime = System.currentTimeMillis() - 21_000;
        assertTrue(gps.isTimeout());
        gps.lastLocation = new XLocation("gps", 0, 0, 0, null, 0);
        // A fix 1 second old counts as live, whatever the start time.
        gps.lastUpdateTime = System.currentTimeMillis() - 1_000;
        assertFalse(gps.isTimeout());
        // Once the last fix is 21 seconds old, the provider is timed out again.
        gps.lastUpdateTime = System.currentTimeMillis() - 21_000;
        assertTrue(gps.isTimeout());
    }

    @Test
    public void cellsAreLookedUpOnTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Port 0 lets the system pick a free port, which the next line reads back.
        HttpServer server = LbsStandInServer.start(0, Paths.get("stubs/standin/cells.txt"));
        int port = server.getAddress().getPort();
        try {
            // A known cell resolves to its coordinates with provider "bs".
            XLocation fix = (XLocation) cellResult(port, 4301, 20814337);
            assertEquals("bs", fix.provider);
            assertEquals(39.90871, fix.latitude, 1e-6);
            assertEquals(116.39745, fix.longitude, 1e-6);
            // the cell log stays in the app's own storage
            assertTrue(new File(app.getFilesDir(), "LbsServiceBak/FilterCellInfo.txt").exists());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "LbsServiceBak").exists());
            // an unknown cell, and one whose tracking area code the provider rejects
            assertTrue(cellResult(port, 4301, 12345) instanceof String);
            assertTrue(cellResult(port, 0, 20814337) instanceof String);
            assertTrue(new CellLocationProvider(app).isValidCell("gsm", 460, 0, 4301, 65530));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the lookup fails and is reported as an error string rather than
        // a fix.
        assertTrue(cellResult(port, 4301, 20814337) instanceof String);
    }
}
