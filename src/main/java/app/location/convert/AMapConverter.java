/*
 * Maps an AMap fix to an XLocation tagged "amap", keeping the SDK's accuracy, address and fix
 * time.
 */
package app.location.convert;

import com.amap.api.location.AMapLocation;
import com.ralvalor.lbs.location.XLocation;

public class AMapConverter implements LocationConverter<AMapLocation> {

    @Override
    public XLocation convert(AMapLocation location) {
        return new XLocation("amap", location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getAddress(), location.getTime());
    }
}
