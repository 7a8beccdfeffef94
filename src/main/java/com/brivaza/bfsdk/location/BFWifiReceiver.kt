/*
 * Holds one shared Wi-Fi scanner per process and the permission check that both receivers use. A
 * scan hands WifiManager's results on exactly once. They come from the results broadcast when a
 * scan finishes, or are passed on straight away when the scan is refused.
 */
package com.brivaza.bfsdk.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Process

/**
 * Checks each permission against this process's own pid and uid. It returns false if any one is
 * missing, and true for an empty list.
 */
internal fun Context.allGranted(vararg permissions: String): Boolean =
        permissions.all { checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED }

/**
 * Scans for Wi-Fi access points and hands the results to a WiFiCallback.
 */
class BFWifiReceiver(private val applicationContext: Context) {
    //region init
    private val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

    companion object {

        @Volatile private var sharedInstance: BFWifiReceiver? = null

        // Uses the same locking as BFCellReceiver, and keeps the first context passed.
        fun getInstance(applicationContext: Context): BFWifiReceiver
                = sharedInstance ?: synchronized(this) {
            sharedInstance ?: BFWifiReceiver(applicationContext).also { sharedInstance = it }
        }

    }
    //endregion

    //region Methods
    fun permissionsGranted(): Boolean = applicationContext.allGranted(Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION)

    fun featureAvailable(): Boolean = applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)

    /**
     * Calls back once: with a new scan's results when it finishes, with the last results when no scan can
     * start, and with an empty list when Wi-Fi can't be used, so the lookup goes on with cells and IP.
     */
    fun getScanResults(callback: WiFiCallback) {
        val manager = wifiManager
        if (manager == null || !permissionsGranted() || !featureAvailable()) {
            callback.onComplete(listOf())
            return
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering first makes the receiver fire only once, so a later broadcast
                // can't call back a second time.
                applicationContext.unregisterReceiver(this)
                callback.onComplete(manager.scanResults ?: listOf())
            }
        }
        // Registered before startScan, so a broadcast sent right after the scan starts still finds
        // the receiver.
        applicationContext.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        // When startScan is refused, no broadcast will come. The receiver is removed, and the
        // results of the last scan are passed on instead.
        if (!manager.startScan()) {
            applicationContext.unregisterReceiver(receiver)
            callback.onComplete(manager.scanResults ?: listOf())
        }
    }
    //endregion
}
