/*
 * Receives the cell list of one scan, which is empty when none could be read.
 */
package com.brivaza.bfsdk.location

import android.telephony.CellInfo

/**
 * Implemented as an anonymous object to receive the results of one cell scan.
 */
abstract class CellCallback {
    abstract fun onComplete(results: List<CellInfo>)
}
