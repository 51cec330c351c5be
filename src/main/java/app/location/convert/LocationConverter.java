/*
 * Each source's converter tags its fixes with its own provider name.
 */
package app.location.convert;

import com.ralvalor.lbs.location.XLocation;

/**
 * 把一个定位源的定位结果转换为{@link XLocation}。
 */
public interface LocationConverter<T> {

    XLocation convert(T location);
}
