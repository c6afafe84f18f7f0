/*
 * Supplies the beacons and scan mode a client wants, and receives each beacon that matches.
 */
package com.melnebex.beaconutils

interface BeaconListener {
    fun beaconList(): List<BeaconData>
    fun scanMode(): BeaconScannerMode
    fun beaconFound(beacon: BeaconInfo)
}
