/*
 * Test helpers that take Android's and the device's roles under Robolectric. host prepares the
 * service so a client can bind to it. feedGps and feedCell put a fix or a cell into the shadowed
 * system services, and locationManager returns the application's LocationManager, which the
 * helpers and the tests shadow.
 */
package com.ralvalor.lbs;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.util.Collections;

/**
 * The host's part, which Android does for a real app: grants the permissions, creates the service
 * and registers its binder for binding; and the device's part, GPS fixes and a cell.
 */
public class LbsHost {

    public static ServiceController<XdjaLbsService> host() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions come first, because GPS start and cell reads check them.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // create() runs onCreate, so the providers exist and the default option is applied.
        // Nothing starts until a client connects or a start intent arrives.
        ServiceController<XdjaLbsService> service = Robolectric.buildService(XdjaLbsService.class).create();
        Intent bindIntent = new Intent(app, XdjaLbsService.class);
        // Maps the bind intent to the service's Messenger binder, so a client binding with an
        // equal intent reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, bindIntent.getComponent(), service.get().onBind(bindIntent));
        return service;
    }

    public static void feedGps(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy is 5 m and the time is the current one; the elapsed-realtime stamp is set
        // alongside.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to listeners registered with the shadowed LocationManager. Idling the
        // main looper then runs callbacks and any relays posted there before this returns.
        shadowOf(locationManager()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One LTE cell, as the telephony service reports it. */
    public static void feedCell(int tac, int ci) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // LTE network type and a single LTE cell with the given tac and ci, replacing any cell fed
        // before.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setTac(tac).setCi(ci).build()).build()));
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
