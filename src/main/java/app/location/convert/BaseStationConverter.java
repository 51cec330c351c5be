/*
 * Builds an XLocation tagged "bs" from the lookup reply's first result, stamped with the current
 * time.
 */
package app.location.convert;

import com.ralvalor.lbs.location.BSLocation;
import com.ralvalor.lbs.location.XLocation;

/**
 * 取基站定位服务返回的第一个结果。
 */
public class BaseStationConverter implements LocationConverter<BSLocation> {

    @Override
    public XLocation convert(BSLocation location) {
        // Needs at least one entry: get(0) throws on an empty list, and a null list throws as
        // well.
        BSLocation.Result result = location.getResult().get(0);
        return new XLocation("bs", result.lat, result.lng, result.radius, result.address,
                System.currentTimeMillis());
    }
}
