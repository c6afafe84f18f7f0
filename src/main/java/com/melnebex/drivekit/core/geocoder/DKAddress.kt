/*
 * An address with an optional city and required text, and a latitude-longitude pair.
 */
package com.melnebex.drivekit.core.geocoder

class DKAddress(val city: String?, val address: String)

class DKLocation(val latitude: Double, val longitude: Double)
