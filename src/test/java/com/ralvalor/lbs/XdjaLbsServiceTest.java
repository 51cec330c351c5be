/*
 * Robolectric tests of the service hosted by LbsHost, driven the way a client and the system would
 * drive it. send puts a message on the service's Messenger with a replyTo that collects relayed
 * fixes, command calls onStartCommand with an intent, and feedBaidu hands a fix to the Baidu
 * provider's SDK client. The main looper is idled after each step, so handler work is done before
 * the checks. The cases cover connection and stop, priority between providers, enable and option
 * intents, and periodic uploads to a local HTTP server.
 */
package com.ralvalor.lbs;

import static com.ralvalor.lbs.config.Constants.*;
import static com.ralvalor.lbs.config.Constants.HandlerMessage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.location.provider.BaiduLocationProvider;
import app.location.provider.BaseLocationProvider;

import com.ralvalor.lbs.location.XLocation;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.LbsStandInServer;

@RunWith(RobolectricTestRunner.class)
public class XdjaLbsServiceTest {

    ServiceController<XdjaLbsService> controller;

    XdjaLbsService service;

    List<XLocation> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test gets a freshly hosted service, which tearDown destroys.
        controller = LbsHost.host();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    void send(int what, XdjaLocationClientOption option) throws Exception {
        // Each call installs a new reply Messenger; the service keeps only the one that came with
        // the latest connection message.
        Message msg = Message.obtain(null, what, option);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
            // Any reply other than a location update fails the test.
            assertEquals(MESSAGE_LOCATION_UPDATE, reply.what);
            return replies.add((XLocation) reply.obj);
        }));
        service.messenger.send(msg);
        // send only queues the message on the main looper; idling runs handleMessage before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void command(String action, Object... extras) {
        Intent intent = new Intent(action);
        // Extras come as name, value pairs. Boolean and Integer values keep their type, and
        // anything else is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        // Called directly, so the service's state has changed by the time command returns.
        service.onStartCommand(intent, 0, 1);
    }

    /** What the Baidu SDK gives its listener for a fix from the platform. */
    void feedBaidu() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2);
        ((BaiduLocationProvider) service.providers[2]).locationClient.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionKeepsOptionAndStartsProvidersThenFixesAreRelayedAndBroadcast() throws Exception {
        XdjaLocationClientOption option = new XdjaLocationClientOption();
        option.cellLocationIp = "127.0.0.2";
        send(MESSAGE_SERVICE_CONNECTION, option);
        // The service keeps the client's option object itself.
        assertSame(option, service.option);
        assertEquals("127.0.0.2", service.cellProvider.cellLocationIp);
        for (BaseLocationProvider provider : service.providers) {
            // A connection starts every enabled source, and all four are enabled by default.
            assertTrue(provider.started);
        }

        LbsHost.feedGps(39.9, 116.4);
        // GPS has the top priority, so its first fix is both sent back to the client and
        // broadcast.
        assertEquals("gps", replies.get(0).provider);
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(ACTION_LOCATION_CHANGED, broadcast.getAction());
        assertEquals(39.9, ((XLocation) broadcast.getSerializableExtra(EXTRA_LOCATION)).latitude, 1e-9);

        send(MESSAGE_STOP_LOCATION, null);
        for (BaseLocationProvider provider : service.providers) {
            assertFalse(provider.started);
        }
    }

    @Test
    public void lowerProviderFixIsDroppedWhileAHigherOneIsLive() throws Exception {
        send(MESSAGE_SERVICE_CONNECTION, service.option);
        LbsHost.feedGps(39.9, 116.4);
        feedBaidu();
        // The Baidu fix is dropped while GPS, which ranks higher, has a fresh fix.
        assertEquals("gps", service.location.provider);

        // The last GPS fix is made 21 seconds old, and AMap, which has no fix, started 21 seconds
        // ago, so both now count as timed out.
        service.providers[0].lastUpdateTime -= 21_000;
        service.providers[1].startTime -= 21_000;
        feedBaidu();
        assertEquals("baidu", service.location.provider);
        // Only the GPS fix and the second Baidu fix were relayed.
        assertEquals(2, replies.size());
    }

    @Test
    public void intentsSwitchProvidersAndChangeTheOption() {
        command(ACTION_START_SERVICE);
        // Baidu has no extra here and keeps running. The cell source is already running, so true
        // changes nothing for it.
        command(ACTION_ENABLE_PROVIDE, EXTRA_GPS_ENABLE, false, EXTRA_AMAP_ENBALE, false, EXTRA_BS_ENABLE, true);
        assertFalse(service.providers[0].started || service.providers[1].started);
        assertTrue(service.providers[2].started && service.providers[3].started);
        LbsHost.feedGps(39.9, 116.4);
        // GPS was stopped, so the platform fix never reached it. The test expects Baidu's fix to
        // be relayed instead, since both higher sources are stopped.
        assertNull(service.providers[0].lastLocation);
        assertEquals("baidu", service.location.provider);
        command(ACTION_ENABLE_PROVIDE, EXTRA_GPS_ENABLE, true);
        // Enabled while locating, so GPS starts at once.
        assertTrue(service.providers[0].started);

        command(ACTION_CHANGE_INTERVAL, EXTRA_UPLOAD_INTERVAL, 9, EXTRA_CELL_IP, "127.0.0.3", EXTRA_CELL_PORT, 8080);
        assertEquals(9, service.option.uploadInterval);
        // No upload port extra was given, so it keeps its previous value.
        assertEquals(1080, service.option.uploadPort);
        assertEquals("127.0.0.3", service.cellProvider.cellLocationIp);
        assertEquals(8080, service.cellProvider.cellLocationPort);

        command(ACTION_STOP_SERVICE);
        // The stop action stops every provider and calls stopSelf.
        assertFalse(service.providers[0].started || service.providers[2].started);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uploadPostsTheCurrentFixOnlyWhileUploadIsOnUntilDestroyed() throws Exception {
        HttpServer server = LbsStandInServer.start(0, Paths.get("stubs/standin/cells.txt"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured because the test looks there for the server's "location
        // uploaded" line.
        System.setOut(new PrintStream(printed, true));
        try {
            // A 1-second interval aimed at the local server's port. Uploads stay off until the
            // option turns them on.
            command(ACTION_CHANGE_INTERVAL, EXTRA_UPLOAD_INTERVAL, 1, EXTRA_UPLOAD_PORT, server.getAddress().getPort());
            send(MESSAGE_SERVICE_CONNECTION, service.option);
            LbsHost.feedGps(39.9, 116.4);
            Thread.sleep(1500);
            // With uploadLocation off no task is scheduled, so 1.5 seconds pass without an upload.
            assertFalse(printed.toString().contains("location uploaded"));

            service.option.uploadLocation = true;
            // Re-applying the option schedules the upload task; the loop waits up to 5 seconds for
            // the first post.
            send(MESSAGE_CHANGE_UPLOAD_INTERVAL, service.option);
            for (int i = 0; i < 50 && !printed.toString().contains("location uploaded"); i++) {
                Thread.sleep(100);
            }
            // The posted form carries the relayed GPS fix.
            assertTrue(printed.toString().contains("provider=gps") && printed.toString().contains("latitude=39.9"));
        } finally {
            // Restored in finally, so a failure does not leave output captured for later tests.
            System.setOut(out);
            server.stop(0);
        }
        controller.destroy();
        // Destroying the service cancels the upload timer and stops every provider.
        assertTrue(service.uploadTask.isCancelled());
        for (BaseLocationProvider provider : service.providers) {
            assertFalse(provider.started);
        }
    }
}
