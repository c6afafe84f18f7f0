package com.melnebex.drivekit.tripanalysis.entity

import com.melnebex.drivekit.tripanalysis.service.phonecall.CallRecord
import java.io.Serializable
import java.util.Date

/** The recorded trip as posted for analysis. */
data class PostGeneric(
    val account: Account?,
    val localTripId: String,
    val startMode: String,
    val vehicleId: String?,
    val beacon: Beacon?,
    val bluetoothDevice: BluetoothDeviceData?,
    val metaData: HashMap<String, String>?,
    val itineraryData: ItineraryData,
    val route: Route,
    val calls: List<CallRecord>?
) : Serializable

data class Account(val userId: String, val apiKey: String) : Serializable

/** Places are blank until a reverse geocode fills them. */
data class ItineraryData(
    val startDate: Date,
    val endDate: Date,
    var departureCity: String? = "",
    var departureAddress: String? = "",
    var arrivalCity: String? = "",
    var arrivalAddress: String? = ""
) : Serializable

/** One entry per fix; time in s from the start, speed in m/s. */
data class Route(
    val time: List<Double>,
    val latitude: List<Double>,
    val longitude: List<Double>,
    val speed: List<Double>,
    val accuracy: List<Double>,
    val heading: List<Double>,
    val elevation: List<Double>,
    val cameraInUse: List<Boolean>,
    val roll: List<Short>,
    val pitch: List<Short>,
    val yaw: List<Short>,
    val gyroscope: List<Short>
) : Serializable
