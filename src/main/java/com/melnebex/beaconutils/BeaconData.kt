/*
 * Serializable beacon identity that BeaconScanner matches against each scanned beacon.
 */
package com.melnebex.beaconutils

import java.io.Serializable

data class BeaconData(val proximityUuid: String, val major: Int, val minor: Int) : Serializable
