/*
 * Keeps one shared listener set and one scan callback for the whole process. Registering or
 * unregistering a listener calls restartScan, which stops the running scan and, while any listener
 * remains, starts a new one filtered to the iBeacon prefix. Each result is parsed into a
 * BeaconInfo and handed to every listener whose list holds the same UUID, ignoring case, with the
 * same major and minor.
 */
package com.melnebex.beaconutils

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.util.UUID

/** Scans for iBeacons (Apple manufacturer data 0x02 0x15) and reports those a listener lists. */
object BeaconScanner {

    /**
     * Company identifier used both in the scan filter and to read the manufacturer-specific data
     * from each result.
     */
    private const val APPLE_ID = 0x004C
    private val IBEACON_PREFIX = byteArrayOf(0x02, 0x15)
    /**
     * Insertion-ordered set, so a listener registered twice is kept only once.
     */
    private val listeners = LinkedHashSet<BeaconListener>()

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val data = result.scanRecord?.getManufacturerSpecificData(APPLE_ID) ?: return
            // Needs 22 bytes: 2 prefix bytes, 16 UUID bytes, then 2 each for major and minor;
            // shorter payloads or other prefixes are dropped.
            if (data.size < 22 || data[0] != IBEACON_PREFIX[0] || data[1] != IBEACON_PREFIX[1]) return
            // ByteBuffer is big-endian by default, so bytes 2 to 9 form the UUID's high 64 bits
            // and bytes 10 to 17 its low bits.
            val buffer = ByteBuffer.wrap(data)
            // Masking with 0xFFFF turns each signed short into 0 to 65535; for example bytes 0xFF
            // 0xFE give 65534, not -2.
            val beacon = BeaconInfo(
                UUID(buffer.getLong(2), buffer.getLong(10)).toString(),
                buffer.getShort(18).toInt() and 0xFFFF,
                buffer.getShort(20).toInt() and 0xFFFF
            )
            // Iterates over a copy, so a listener may register or unregister from inside
            // beaconFound without disturbing this loop.
            listeners.toList().filter { listener ->
                listener.beaconList().any {
                    // The UUID comparison ignores case, so an upper-case UUID in a listener's list
                    // still matches the lower-case string that UUID.toString produces.
                    it.proximityUuid.equals(beacon.proximityUuid, true) && it.major == beacon.major && it.minor == beacon.minor
                }
            }.forEach { it.beaconFound(beacon) }
        }
    }

    @JvmStatic
    fun registerListener(listener: BeaconListener, context: Context) {
        // The scan restarts even when the listener was already present, so a changed scan mode
        // takes effect.
        listeners.add(listener)
        restartScan(context)
    }

    @JvmStatic
    fun unregisterListener(listener: BeaconListener, context: Context) {
        // Restarting with no listeners left only stops the scan.
        listeners.remove(listener)
        restartScan(context)
    }

    /** Stops the scan and starts it again, in the most demanding mode of the listeners, while any is registered. */
    @JvmStatic
    fun restartScan(context: Context) {
        // If the Bluetooth service, the adapter or the LE scanner is missing, the method returns
        // without scanning.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val scanner = manager?.adapter?.bluetoothLeScanner ?: return
        try {
            // Stopping first lets the scan start again with new settings, because Android refuses
            // a second start on a callback that is already scanning.
            scanner.stopScan(callback)
            if (listeners.isNotEmpty()) {
                val filter = ScanFilter.Builder().setManufacturerData(APPLE_ID, IBEACON_PREFIX).build()
                // The highest mode value wins: LOW_LATENCY is 2 and LOW_POWER is 0, so a single
                // low-latency listener makes the whole scan low latency.
                val settings = ScanSettings.Builder().setScanMode(listeners.maxOf { it.scanMode().value }).build()
                scanner.startScan(listOf(filter), settings, callback)
            }
        } catch (e: RuntimeException) {
            // Bluetooth turned off or scan permission missing.
            Log.e("BeaconScanner", "Beacon scan not started: ${e.message}")
        }
    }
}
