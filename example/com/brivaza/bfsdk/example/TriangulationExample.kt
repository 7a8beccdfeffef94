/*
 * Runs the SDK's two lookups once against a local geolocation service on a simulated phone, and
 * prints what each one returns. The radios are faked first through Robolectric shadows, because
 * the SDK reads permissions, features, scan results and cells from the system services. The
 * service address is then pointed at localhost. A triangulation lookup follows, then an IP lookup,
 * and await waits for each one to finish.
 */
package com.brivaza.bfsdk.example

import android.Manifest.permission.*
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.location.BFTriangulation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder

/**
 * The library's example, with Robolectric as the Android host. Start the stand-in first
 * (python3 stubs/geolocation.py), then: mvn -q test -Dtest=TriangulationExample
 */
@RunWith(RobolectricTestRunner::class)
class TriangulationExample {

    @Test
    fun run() {
        // The phone: permissions granted, three access points and an LTE cell in range.
        val app = RuntimeEnvironment.getApplication()
        // Both receivers check these permissions: Wi-Fi needs the first three and cells need the
        // last two. Without them, a scan yields an empty list.
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // Three access points, with BSSIDs ending 01, 02 and 03 and signal levels of -48, -67 and
        // -75 dBm.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(-48, -67, -75).mapIndexed { i, dbm ->
            ScanResult().apply { BSSID = "00:11:22:33:44:0${i + 1}"; level = dbm; frequency = 2437 }
        })
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(7033).setCi(17811).build()).build()))
        telephony.setNetworkOperator("310260")

        // Points every later request at the local service on port 8765.
        SettingsManager.geolocationURL = "http://127.0.0.1:8765/geolocation/v1/geolocate"
        val triangulation = BFTriangulation.getInstance(app, false)
        await("Triangulation") { triangulation.getTriangulationLocation(false, it, "example-key") }
        await("IP") { triangulation.getIPLocation("example-key", it) }
    }

    /** Starts one lookup and runs the main looper, where the answer arrives, until it is printed. */
    private fun await(name: String, lookup: (Location.LocationInfoCallback) -> Unit) {
        var done = false
        lookup(object : Location.LocationInfoCallback {
            override fun onSuccess(info: Location.Info) {
                println("$name: latitude ${info.latitude}, longitude ${info.longitude}, source ${info.source}")
                done = true
            }

            override fun onFailure(failure: Location.LocationFailure) {
                println("$name failed: $failure")
                done = true
            }
        })
        // The HTTP answer is posted to the main looper, so this loop idles the looper in rounds
        // with 10 ms pauses until a callback sets done. After 2000 rounds it gives up without
        // printing anything.
        for (i in 1..2000) if (!done) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }
}
