/*
 * Resolves the device's location by collecting Wi-Fi and cell scans from the two receiver
 * singletons, posting them as JSON to the geolocation URL from SettingsManager, and handing the
 * answer to a LocationInfoCallback. getTriangulationLocation first tries cached locations and then
 * starts both scans. Each scan callback records its results and clears a waiting flag, and only
 * the second one to arrive triggers geolocationLookup. The pending callback lives in the shared
 * storedCallback field, so a newer request replaces the target of any lookup still in flight.
 * Successful responses are saved per source through SettingsManager, and later cache reads return
 * those saved entries.
 */
package com.brivaza.bfsdk.location

import android.content.Context
import android.net.wifi.ScanResult
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.HTTPClient
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.adapters.Location.Info
import com.brivaza.bfsdk.adapters.Location.Info.InfoBuilder
import com.brivaza.bfsdk.adapters.Location.LocationFailure
import com.brivaza.bfsdk.adapters.Location.LocationInfoCallback
import com.brivaza.bfsdk.adapters.Location.Source
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.adapters.StringUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Class for triangulating a location from device radios.
 */
class BFTriangulation(private val applicationContext: Context, private val locationCacheEnabled: Boolean) {
    //region init
    private val wifiReceiver: BFWifiReceiver = BFWifiReceiver.getInstance(applicationContext)
    private val cellReceiver: BFCellReceiver = BFCellReceiver.getInstance(applicationContext)

    companion object {

        @Volatile private var sharedInstance: BFTriangulation? = null

        // Double-checked locking on the volatile field creates one instance per process. Arguments
        // to later calls are ignored, so locationCacheEnabled keeps whatever value the first
        // caller passed.
        fun getInstance(applicationContext: Context, locationCacheEnabled: Boolean): BFTriangulation
                = sharedInstance ?: synchronized(this) {
            sharedInstance ?: BFTriangulation(applicationContext, locationCacheEnabled).also { sharedInstance = it }
        }

    }
    //endregion

    //region Members

    var wifiScanResults: List<ScanResult>? = null

    /**
     * Latest cell scan, null until the cell callback for the current request arrives; the lookup
     * reads null as an empty list.
     */
    var cellScanResults: List<CellInfo>? = null

    private var isBusy: Boolean = false

    /**
     * Single slot for the caller to notify. Each getTriangulationLocation or getIPLocation call
     * overwrites it, and it is cleared after a network response has been delivered.
     */
    private var storedCallback: LocationInfoCallback? = null

    /**
     * Both flags start true and each getTriangulationLocation call sets them true again; the
     * lookup runs only once both are false.
     */
    private var waitingOnWifiResults: Boolean = true

    private var waitingOnCellResults: Boolean = true

    //endregion

    //region Methods
    fun getTriangulationLocation(allowIP: Boolean, callBack: LocationInfoCallback, apiKey: String) {

        isBusy = true
        // Per-request state is reset first so results or flags left over from an earlier request
        // cannot make allScanResultsReceived true too early.
        wifiScanResults = null
        cellScanResults = null
        waitingOnWifiResults = true
        waitingOnCellResults = true
        storedCallback = callBack

        // A cached triangulation fix wins over a cached IP fix. The IP cache is read only when the
        // caller allows IP and no triangulation fix is cached.
        if (locationCacheEnabled) {
            val triangulationLocation = getCachedLocation(Source.Triangulation)
            if (triangulationLocation != null) {
                storedCallback?.onSuccess(triangulationLocation)
                return
            }
        }

        if (locationCacheEnabled && allowIP) {
            val ipLocation = getCachedLocation(Source.IP)
            if (ipLocation != null) {
                storedCallback?.onSuccess(ipLocation)
                return
            }
        }

        // The two scans run independently and may finish in either order. Each callback stores its
        // list and clears its flag before calling attemptGeolocationLookUp, so only the callback
        // that finishes last passes the completeness check.
        wifiReceiver.getScanResults(object : WiFiCallback() {
            override fun onComplete(results: List<ScanResult>) {
                wifiScanResults = results
                waitingOnWifiResults = false
                attemptGeolocationLookUp(allowIP, apiKey, callBack)
            }
        })

        cellReceiver.getScanResults(object: CellCallback() {
            override fun onComplete(results: List<CellInfo>) {
                cellScanResults = results
                waitingOnCellResults = false
                attemptGeolocationLookUp(allowIP, apiKey, callBack)
            }
        })
    }

    /**
     * These capability checks just delegate to the receivers; getTriangulationLocation does not
     * consult them itself.
     */
    fun wifiPermissionsGranted(): Boolean = wifiReceiver.permissionsGranted()

    fun wifiFeaturesAvailable(): Boolean = wifiReceiver.featureAvailable()

    fun cellPermissionsGranted(): Boolean = cellReceiver.permissionsGranted()

    fun cellFeaturesAvailable(): Boolean = cellReceiver.featureAvailable()

    /**
     * Skips scanning entirely: with empty Wi-Fi and cell lists and includeIP true, the request
     * carries only the IP hint and empty arrays. It does not touch the waiting flags, so it can
     * overlap a scan-based request that shares storedCallback with it.
     */
    fun getIPLocation(apiKey: String, callBack: LocationInfoCallback) {
        storedCallback = callBack
        if (locationCacheEnabled) {
            val ipLocation = getCachedLocation(Source.IP)
            if (ipLocation != null) {
                storedCallback?.onSuccess(ipLocation)
                return
            }
        }
        geolocationLookup(applicationContext, apiKey, true, listOf(), listOf())
    }

    private fun attemptGeolocationLookUp(allowIP: Boolean, apiKey: String, callBack: LocationInfoCallback) {
        // Both scan callbacks call this; the first one returns here and the second one goes on to
        // the lookup.
        if (!allScanResultsReceived()) return
        geolocationLookup(applicationContext, apiKey, allowIP, wifiScanResults ?: listOf(), cellScanResults ?: listOf())
    }

    private fun getCachedLocation(source: Source): Info? {
        Log.debug("LOCATION", "Attempting to fetch last location")
        return SettingsManager.fetchLastLocationForSource(applicationContext, source, false)
    }

    private fun allScanResultsReceived(): Boolean {

        return !waitingOnCellResults && !waitingOnWifiResults
    }


    /**
     * Puts WCDMA, LTE and GSM cell info into one set of nullable fields. For LTE, the tracking
     * area code fills locationAreaCode and ci fills cellId. Any other CellInfo type, or an older
     * API level, leaves every field null.
     */
    private class BaseStation(info: CellInfo) {

        var locationAreaCode: Int? = null

        var mobileCountryCode: Int? = null

        var mobileNetworkCode: Int? = null

        var cellId: Int? = null

        var signalStrength: Int? = null

        init {
           // The guards differ: WCDMA needs API 18, while LTE and GSM need API 17. A CellInfo is
           // only one of these subclasses, so at most one initializer runs.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
               if (info is CellInfoWcdma) {
                   initializeWcdma(info)
               }
           }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (info is CellInfoLte)
                    initializeLte(info)

                if (info is CellInfoGsm)
                    initializeGsm(info)
            }
        }

        private fun initializeWcdma(info: CellInfoWcdma) {
            info.cellIdentity.let {
                cellId = it.cid
                locationAreaCode = it.lac
                mobileCountryCode = it.mcc
                mobileNetworkCode = it.mnc
            }

            info.cellSignalStrength.let {
                signalStrength = it.dbm
            }
        }

        private fun initializeLte(info: CellInfoLte) {
            info.cellIdentity.let {
                cellId = it.ci
                locationAreaCode = it.tac
                mobileCountryCode = it.mcc
                mobileNetworkCode = it.mnc
            }

            info.cellSignalStrength.let {
                signalStrength = it.dbm
            }
        }

        private fun initializeGsm(info: CellInfoGsm) {
            info.cellIdentity.let {
                cellId = it.cid
                locationAreaCode = it.lac
                mobileCountryCode = it.mcc
                mobileNetworkCode = it.mnc
            }

            info.cellSignalStrength.let {
                signalStrength = it.dbm
            }
        }
    }

    private fun geolocationLookup(applicationContext: Context, apiKey: String, includeIP: Boolean, wifis: List<ScanResult>, cells: List<CellInfo>) {
        Log.debug("LOCATION", "Performing GeoLocation lookup")

        // Fails at once when there is nothing to send: no Wi-Fi, no cells and no permission to
        // fall back on IP.
        if (wifis.isEmpty() && cells.isEmpty() && !includeIP) {
            Log.debug("LOCATION", "No Wifi or cell available. VMAP does NOT allow IP look up. Early exit!")
            storedCallback?.onFailure(LocationFailure.ParametersUnavailableForLocationLookUp)
            return
        }

        if (Location.useCachedLocation) {
            // When only IP is available, the cache key is Source.IP; any scan data makes it
            // Source.Triangulation.
            val source = if (includeIP && wifis.isEmpty() && cells.isEmpty()) {
                Source.IP
            } else {
                Source.Triangulation
            }

            val cachedInfo = SettingsManager.fetchLastLocationForSource(applicationContext, source, false)

            if (cachedInfo != null) {
                Log.debug("LOCATION", "Got cached geo Lookup locations")
                storedCallback?.onSuccess(cachedInfo)
                return
            } else {
                Log.debug("LOCATION", "Failed to get cached geo Lookup location")
            }
        }

        val params = JSONObject()

        // A JSONException while filling params is swallowed, so the request is still sent with
        // whatever keys were added before the exception.
        try {

            val cellNetworkCode = cellReceiver.networkType ?: -1
            val cellNetwork = cellReceiver.networkOperator ?: ""
            val cellNetworkName = cellReceiver.networkOperatorName ?: ""

            var mcc = 0
            var mnc = 0

            // The operator string is split into the first three digits as country code and the
            // rest as network code; for example, "310260" gives mcc 310 and mnc 260. A zero on
            // either side leaves that key out.
            if (!StringUtils.isEmpty(cellNetwork)) {
                mcc = cellNetwork.substring(0, 3).toInt()
                mnc = cellNetwork.substring(3).toInt()
            }

            if (mcc != 0)  params.put("homeMobileCountryCode", mcc)
            if (mnc != 0)  params.put("homeMobileNetworkCode", mnc)
            // networkType falls back to -1, and any type other than LTE, GSM or CDMA adds no
            // radioType key.
            when (cellNetworkCode) {
                TelephonyManager.NETWORK_TYPE_LTE -> params.put("radioType", "lte")
                TelephonyManager.NETWORK_TYPE_GSM -> params.put("radioType", "gsm")
                TelephonyManager.NETWORK_TYPE_CDMA -> params.put("radioType", "cdma")
            }
            params.put("carrier", cellNetworkName)
            params.put("considerIp", includeIP)
            params.put("cellTowers", convertCellsToJSON(cells))
            params.put("wifiAccessPoints", convertWifisToJSON(wifis))
        } catch (e: JSONException) {

        }

        val client = HTTPClient(applicationContext)
        // The API key travels in the query string, while the body carries the params JSON.
        val request = HTTPClient.Request(SettingsManager.geolocationURL + "?key=" + apiKey)

        request.setMethod(1)
        request.addHeader("Content-Type", "application/json")
        request.setBody(params.toString())
        Log.debug("LOCATION", "geolocationLookup BODY: $params")

        client.send(request, object : HTTPClient.Callback() {
            override fun onSuccess(response: HTTPClient.Response) {
                // we have success. need to store it and set source and fire callback
                try {
                    val responseObject = JSONObject(response.getBody())
                    val responseLocation = responseObject.getJSONObject("location")

                    val locationSource: Source

                    // An accuracy above 1000 marks the fix as IP-grade: 1500 is stored as
                    // Source.IP and 800 as Source.Triangulation. So the cache slot a later call
                    // reads depends on the server's accuracy, not on which inputs were sent.
                    if (responseObject.getDouble("accuracy") > 1000) {
                        locationSource = Source.IP
                    } else {
                        locationSource = Source.Triangulation
                    }

                    val location = InfoBuilder().withLatitude(responseLocation.getDouble("lat")).withLongitude(responseLocation.getDouble("lng")).withSource(locationSource).build()
                    // Saved under its source, which is the entry that getCachedLocation and the
                    // Location.useCachedLocation branch read back.
                    SettingsManager.saveLastLocationForSource(applicationContext, location, false)
                    storedCallback?.onSuccess(location)
                    //set callback to null
                    storedCallback = null
                } catch (e: JSONException) {
                    storedCallback?.onFailure(LocationFailure.LocationLookUpFailedDeserialize)
                    storedCallback = null
                }

            }

            // Any transport error maps to LocationLookUpFailed and clears the stored callback.
            override fun onError(error: HTTPClient.Error) {
                storedCallback?.onFailure(LocationFailure.LocationLookUpFailed)
                storedCallback = null
            }
        })
    }

    /**
     * Each access point becomes one object; a JSONException drops only that entry, not the whole
     * array.
     */
    private fun convertWifisToJSON(wifis: List<ScanResult>): JSONArray {
        val array = JSONArray()
        var i = 0
        val count = wifis.size
        while (i < count) {
            try {
                val scanResult = wifis[i]
                val wifiJSON = JSONObject()
                wifiJSON.put("macAddress", scanResult.BSSID)
                wifiJSON.put("signalStrength", scanResult.level)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // ScanResult.timestamp is in microseconds since boot, and division binds
                        // before subtraction, so the result is the age in milliseconds. For
                        // example, at 50000 ms uptime, a timestamp of 45000000 gives 5000.
                        wifiJSON.put("age", longToPositiveInt(android.os.SystemClock.elapsedRealtime() - scanResult.timestamp / 1000))

                }
                wifiJSON.put("channel", convertFrequencyToChannel(scanResult.frequency))

                array.put(wifiJSON)
            } catch (ignored: JSONException) {
            }
            i++
        }
        return array
    }

    /**
     * Maps a Wi-Fi frequency in MHz to a channel number in 5 MHz steps. For example, 2437 gives
     * (2437 - 2412) / 5 + 1 = 6, and 5180 gives (5180 - 5170) / 5 + 34 = 36; 2484 is channel 14.
     * Frequencies outside both bands give -1.
     */
    private fun convertFrequencyToChannel(freq: Int): Int {
        // Checked first because the general formula would give (2484 - 2412) / 5 + 1 = 15.
        if (freq == 2484) return 14
        if (2412 <= freq && 2484 >= freq) {
            return (freq - 2412) / 5 + 1
        } else if (5170 <= freq && 5825 >= freq) {
            return (freq - 5170) / 5 + 34
        } else {
            return -1
        }
    }

    /**
     * Missing BaseStation fields are null, and JSONObject.put with a null value stores no key, so
     * an unsupported cell type still adds an empty object to the array.
     */
    private fun convertCellsToJSON(cells: List<CellInfo>): JSONArray {
        val array = JSONArray()
        var i = 0
        val cellsCount = cells.size
        while (i < cellsCount) {
            try {
                val result = JSONObject()
                val baseStation = BaseStation(cells[i])
                result.put("cellId", baseStation.cellId)
                result.put("locationAreaCode", baseStation.locationAreaCode)
                result.put("mobileCountryCode", baseStation.mobileCountryCode)
                result.put("mobileNetworkCode", baseStation.mobileNetworkCode)
                result.put("signalStrength", baseStation.signalStrength)
                array.put(result)
            } catch (ignored: JSONException) {
            }

            i++
        }
        return array
    }

    /**
     * Clamps the age into Int range: negative values become 0, and anything above
     * Integer.MAX_VALUE saturates to it.
     */
    private fun longToPositiveInt(l: Long): Int {
        if (l > Integer.MAX_VALUE) return Integer.MAX_VALUE
        return if (l < 0) 0 else l.toInt()
    }

    //endregion
}
