/*
 * Stand-in for the Baidu location SDK, which no registry serves: only the members that this
 * project calls. Not the vendor's code.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
