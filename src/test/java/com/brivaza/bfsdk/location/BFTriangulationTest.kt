/*
 * Tests BFTriangulation end to end against a local HTTP server. The server records each request
 * and answers with the status and text held in fields. Before each test, the singletons are
 * cleared by reflection and the geolocation URL is pointed at the server, so one test's instance
 * or context can't leak into the next. radios() fakes permissions, features, two access points and
 * one LTE cell. locate() starts a lookup and drives the main looper until its single outcome
 * arrives.
 */
package com.brivaza.bfsdk.location

import android.Manifest.permission.*
import android.content.pm.PackageManager.FEATURE_TELEPHONY
import android.content.pm.PackageManager.FEATURE_WIFI
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.CellSignalStrengthLte
import android.telephony.TelephonyManager
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.adapters.Location.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder

@RunWith(RobolectricTestRunner::class)
class BFTriangulationTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled on the server's thread and read on the test thread, hence a blocking queue.
     */
    private val requests = LinkedBlockingQueue<String>() // "query body"
    private var status = 200
    private var answer = """{"location": {"lat": 52.520008, "lng": 13.404954}, "accuracy": 40.0}"""
    /**
     * Port 0 lets the system pick a free port, which setUp reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        resetSingletons()
        // A static flag that storedFixAnswersWithoutRequest sets, so it is cleared before each
        // test.
        Location.useCachedLocation = false
        // Each request adds its query, a space and its body, then gets the current status and
        // answer. A test can change these between lookups.
        server.createContext("/geolocate") { exchange ->
            requests.add(exchange.requestURI.query + " " + String(exchange.requestBody.readBytes()))
            // A length of 0 sends the answer in chunks, so its size needn't be known.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
        SettingsManager.geolocationURL = "http://127.0.0.1:${server.address.port}/geolocate"
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Each of these classes keeps a static sharedInstance. Clearing it makes the next getInstance
     * build a fresh object with the current application.
     */
    private fun resetSingletons() = listOf(BFTriangulation::class.java, BFWifiReceiver::class.java, BFCellReceiver::class.java)
            .forEach { it.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null) }

    private fun radios() {
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_FINE_LOCATION, READ_PHONE_STATE)
        shadowOf(app.packageManager).setSystemFeature(FEATURE_WIFI, true)
        shadowOf(app.packageManager).setSystemFeature(FEATURE_TELEPHONY, true)
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(1, 2).map {
            // Two access points ending 01 and 02, both at -50 dBm and 2437 MHz, which the request
            // is expected to report as channel 6.
            ScanResult().apply { BSSID = "00:11:22:33:44:0$it"; level = -50; frequency = 2437; timestamp = 40_000 }
        })
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(7033).setCi(17811).build())
                .setCellSignalStrength(CellSignalStrengthLte(-60, -95, -10, 10, 15, 1)).build()))
        telephony.setNetworkOperator("310260")
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
    }

    /** Runs one lookup and the main looper until the callback fires; gives "lat lng source", or the failure. */
    private fun locate(call: (LocationInfoCallback) -> Unit): String {
        val outcomes = mutableListOf<Any>()
        call(object : LocationInfoCallback {
            override fun onSuccess(info: Info) { outcomes.add(fix(info)) }
            override fun onFailure(failure: LocationFailure) { outcomes.add(failure) }
        })
        // Up to 1000 rounds of idling the main looper with 10 ms pauses, stopping as soon as any
        // outcome is added.
        for (i in 1..1000) if (outcomes.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // single() throws when nothing arrived in time, or when more than one outcome was recorded
        // by then.
        return outcomes.single().toString()
    }

    private fun fix(info: Info?) = "${info?.latitude} ${info?.longitude} ${info?.source}"

    @Test
    fun locatesByRadiosAndStoresTheFix() {
        radios()
        val triangulation = BFTriangulation.getInstance(app, false)

        assertEquals("52.520008 13.404954 Triangulation", locate { triangulation.getTriangulationLocation(false, it, "key1") })
        // The fix is also stored under Triangulation in the main slot.
        assertEquals("52.520008 13.404954 Triangulation", fix(SettingsManager.fetchLastLocationForSource(app, Source.Triangulation, false)))
        // After the lookup, the instance keeps two Wi-Fi results and one cell.
        assertEquals(listOf(2, 1), listOf(triangulation.wifiScanResults!!.size, triangulation.cellScanResults!!.size))
        // Seen 40000 µs after boot and sent 100 ms after it: age 60 ms.
        assertEquals("key=key1 " + """{"homeMobileCountryCode":310,"homeMobileNetworkCode":260,"radioType":"lte","carrier":"",""" +
                """"considerIp":false,"cellTowers":[{"cellId":17811,"locationAreaCode":7033,"mobileCountryCode":310,""" +
                """"mobileNetworkCode":260,"signalStrength":-95}],"wifiAccessPoints":[""" +
                """{"macAddress":"00:11:22:33:44:01","signalStrength":-50,"age":60,"channel":6},""" +
                """{"macAddress":"00:11:22:33:44:02","signalStrength":-50,"age":60,"channel":6}]}""", requests.single())
    }

    @Test
    fun locatesByIpWhenNothingIsStored() {
        answer = """{"location": {"lat": 48.8566, "lng": 2.3522}, "accuracy": 5000}"""
        // With nothing stored, even an instance made with true asks the service. No radios are
        // faked, so the body carries empty lists and considerIp true.
        assertEquals("48.8566 2.3522 IP", locate { BFTriangulation.getInstance(app, true).getIPLocation("k", it) })
        assertEquals("""key=k {"carrier":"","considerIp":true,"cellTowers":[],"wifiAccessPoints":[]}""", requests.single())
    }

    @Test
    fun storedFixAnswersWithoutRequest() {
        // A value like 1e-7 checks that the stored text parses back to the same double, shown as
        // 1.0E-7.
        SettingsManager.saveLastLocationForSource(app, Info.InfoBuilder().withLatitude(0.1).withLongitude(-2.5).withSource(Source.Triangulation).build(), false)
        SettingsManager.saveLastLocationForSource(app, Info.InfoBuilder().withLatitude(3.75).withLongitude(1e-7).withSource(Source.IP).build(), false)

        val cached = BFTriangulation.getInstance(app, true)
        assertEquals("0.1 -2.5 Triangulation", locate { cached.getTriangulationLocation(false, it, "k") })
        assertEquals("3.75 1.0E-7 IP", locate { cached.getIPLocation("k", it) })
        // Needed because getInstance would otherwise return the instance already made with true.
        resetSingletons()
        radios()
        Location.useCachedLocation = true
        // With the cache off, the stored IP fix is passed over: the radios are scanned and the lookup's cache answers.
        assertEquals("0.1 -2.5 Triangulation", locate { BFTriangulation.getInstance(app, false).getTriangulationLocation(true, it, "k") })
        // None of the three lookups reached the server.
        assertEquals(0, requests.size)
    }

    @Test
    fun radioChecksFollowPermissionsAndFeatures() {
        val triangulation = BFTriangulation.getInstance(app, false)
        val checks = { listOf(triangulation.wifiPermissionsGranted(), triangulation.wifiFeaturesAvailable(),
                triangulation.cellPermissionsGranted(), triangulation.cellFeaturesAvailable()) }
        radios()
        assertEquals(listOf(true, true, true, true), checks())
        // Denying READ_PHONE_STATE fails only the cell permission check. Turning off the Wi-Fi
        // feature fails only the Wi-Fi feature check.
        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        shadowOf(app.packageManager).setSystemFeature(FEATURE_WIFI, false)
        assertEquals(listOf(true, false, false, true), checks())
    }

    @Test
    fun reportsEachFailure() {
        val triangulation = BFTriangulation.getInstance(app, false)
        // No radios are faked here, so there is nothing to send and no request is made.
        assertEquals("ParametersUnavailableForLocationLookUp", locate { triangulation.getTriangulationLocation(false, it, "k") })
        assertEquals(0, requests.size)
        status = 500
        assertEquals("LocationLookUpFailed", locate { triangulation.getIPLocation("k", it) })
        status = 200
        // This answer lacks lng.
        answer = """{"location": {"lat": 1.0}, "accuracy": 10}"""
        assertEquals("LocationLookUpFailedDeserialize", locate { triangulation.getIPLocation("k", it) })
        // A connection that fails without any answer is also reported as LocationLookUpFailed.
        SettingsManager.geolocationURL = "http://127.0.0.1:1/geolocate"
        assertEquals("LocationLookUpFailed", locate { triangulation.getIPLocation("k", it) })
    }

    @Test
    fun refusedWifiScanSendsTheLastResults() {
        radios()
        // Even with the scan refused, both access points from the last results are sent.
        shadowOf(app.getSystemService(WifiManager::class.java)).setStartScanSucceeds(false)
        locate { BFTriangulation.getInstance(app, false).getTriangulationLocation(false, it, "k") }
        assertEquals(2, requests.single().split("macAddress").size - 1)
    }
}
