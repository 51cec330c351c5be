/*
 * Maps a platform Location to an XLocation tagged "gps". The platform gives no address here, so
 * address stays null.
 */
package app.location.convert;

import android.location.Location;

import com.ralvalor.lbs.location.XLocation;

public class GpsConverter implements LocationConverter<Location> {

    @Override
    public XLocation convert(Location location) {
        return new XLocation("gps", location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), null, location.getTime());
    }
}
