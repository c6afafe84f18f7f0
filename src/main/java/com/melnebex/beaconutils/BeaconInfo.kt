/*
 * Identity of a scanned beacon, which BeaconScanner passes to every matching listener.
 */
package com.melnebex.beaconutils

data class BeaconInfo(val proximityUuid: String, val major: Int, val minor: Int)
