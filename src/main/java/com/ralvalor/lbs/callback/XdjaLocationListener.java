/*
 * Callback pair for providers and clients: a converted fix, or an error message.
 */
package com.ralvalor.lbs.callback;

import com.ralvalor.lbs.location.XLocation;

/**
 * 定位结果监听器。
 */
public interface XdjaLocationListener {

    void onLocationChanged(XLocation location);

    void onLocationError(String error);
}
