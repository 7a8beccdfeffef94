/*
 * Abstract hook handed to a Wi-Fi scan; onComplete receives the finished results.
 */
package com.brivaza.bfsdk.location

import android.net.wifi.ScanResult

abstract class WiFiCallback {
    abstract fun onComplete(results: List<ScanResult>)
}
