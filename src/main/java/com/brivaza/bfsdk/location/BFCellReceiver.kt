/*
 * Gives the SDK one shared reader of the device's cells and network operator, built from the first
 * Context passed to getInstance. A cell scan needs ACCESS_FINE_LOCATION, READ_PHONE_STATE and the
 * telephony feature. It calls back before returning, and yields an empty list rather than an error
 * when anything is missing.
 */
package com.brivaza.bfsdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

/**
 * Reads the cells around the device and the network that it is on.
 */
class BFCellReceiver(private val applicationContext: Context) {
    //region init
    private val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    companion object {

        // Volatile, so every thread sees a stored instance without taking the lock.
        @Volatile private var sharedInstance: BFCellReceiver? = null

        // The second check inside the lock stops two threads from each creating an instance.
        // Contexts passed to later calls are ignored.
        fun getInstance(applicationContext: Context): BFCellReceiver
                = sharedInstance ?: synchronized(this) {
            sharedInstance ?: BFCellReceiver(applicationContext).also { sharedInstance = it }
        }

    }
    //endregion

    //region Members

    /** A TelephonyManager.NETWORK_TYPE_ value; null without READ_PHONE_STATE. */
    val networkType: Int?
        get() = try { telephonyManager?.networkType } catch (e: SecurityException) { null }

    /** The network's MCC and MNC, e.g. "310260". */
    val networkOperator: String? get() = telephonyManager?.networkOperator

    val networkOperatorName: String? get() = telephonyManager?.networkOperatorName

    //endregion

    //region Methods
    fun permissionsGranted(): Boolean =
            applicationContext.allGranted(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)

    fun featureAvailable(): Boolean = applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    /** Calls back at once with the cells around the device, or an empty list when they can't be read. */
    fun getScanResults(callback: CellCallback) {
        // allCellInfo can be null, and that case ends in an empty list, just as missing rights do.
        val cells = if (permissionsGranted() && featureAvailable()) telephonyManager?.allCellInfo else null
        callback.onComplete(cells ?: listOf())
    }
    //endregion
}
