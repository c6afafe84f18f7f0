package com.melnebex.drivekit.core.geocoder

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.databaseutils.entity.Trip
import java.io.IOException
import java.util.Locale

object ReverseGeocoder {

    /**
     * build full address from Address object
     */
    private fun buildFullAddress(address: Address): String {
        val fullAddress = StringBuilder()
        // maxAddressLineIndex is -1 when there are no lines, so the loop is skipped and the result
        // is an empty string. Every line, including the last, ends with "\n".
        for (i in 0..address.maxAddressLineIndex) {
            fullAddress.append(address.getAddressLine(i)).append("\n")
        }
        return fullAddress.toString()
    }

    /**
     * compute reverse geocode from Address object
     */
    private fun computeAddress(address: Address): DKAddress {
        // Falls back from the most local area to the broadest: locality, subLocality,
        // subAdminArea, then adminArea. The city is null if all four are missing.
        val city: String? = address.locality ?: address.subLocality ?: address.subAdminArea ?: address.adminArea
        val fullAddress: String = buildFullAddress(address)
        return DKAddress(city, fullAddress)
    }

    /**
     * retrieve address for a specified latitude/longitude coordinate
     */
    fun getAddress(context: Context, latitude: Double, longitude: Double): DKAddress? {
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            // Asks for at most one result. An IOException is logged and gives null, the same as an
            // empty result.
            val addresses: List<Address>? = geocoder.getFromLocation(latitude, longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                return computeAddress(addresses.first())
            }
        } catch (exception: IOException) {
            DriveKitLog.i(
                "DriveKit Core",
                "Could not get address from location, please ensure you have network before calling checkReverseGeocode() : $exception"
            )
        }
        return null
    }

    /**
     * execute reverse geocode for a list of DKLocation object and give the result with DKAddress
     */
    fun getAddresses(context: Context, locations: List<DKLocation>, listener: DKReverseGeocoderListener) {
        // Keeps one entry per input location, in the same order, with null where no address was
        // found. The listener is called synchronously, even for an empty list.
        val addresses: MutableList<DKAddress?> = mutableListOf()
        locations.forEach {
            addresses.add(getAddress(context, it.latitude, it.longitude))
        }
        listener.onResponse(addresses)
    }

    /**
     * test if reverse geocode is necessary for departure or arrival of a trip
     */
    fun hasReverseGeocodeNeeded(trip: Trip): Boolean {
        return hasReverseGeocodeNeeded(trip.departureCity, trip.departureAddress,
            trip.arrivalCity, trip.arrivalAddress)
    }

    /**
     * test if reverse geocode is necessary for departure or arrival of a trip
     */
    fun hasReverseGeocodeNeeded(
        departureCity: String?,
        departureAddress: String?,
        arrivalCity: String?,
        arrivalAddress: String?
    ): Boolean {
        // A null field never requires a geocode. Only a blank value or the literal "N/A" does, and
        // any one of the four is enough.
        return (((departureCity != null && departureCity.isBlank()) || departureCity == "N/A" ||
                (departureAddress != null && departureAddress.isBlank()) || departureAddress == "N/A" ||
                (arrivalCity != null && arrivalCity.isBlank()) || arrivalCity == "N/A" ||
                (arrivalAddress != null && arrivalAddress.isBlank()) || arrivalAddress == "N/A"))
    }
}
