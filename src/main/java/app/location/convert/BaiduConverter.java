/*
 * Maps a Baidu fix to an XLocation tagged "baidu". Radius becomes accuracy, and the time is
 * stamped at conversion rather than taken from the fix.
 */
package app.location.convert;

import com.baidu.location.BDLocation;
import com.ralvalor.lbs.location.XLocation;

public class BaiduConverter implements LocationConverter<BDLocation> {

    @Override
    public XLocation convert(BDLocation location) {
        return new XLocation("baidu", location.getLatitude(), location.getLongitude(),
                location.getRadius(), location.getAddrStr(), System.currentTimeMillis());
    }
}
