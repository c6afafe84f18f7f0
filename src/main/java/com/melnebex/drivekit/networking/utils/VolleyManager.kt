/*
 * Makes the shared Volley queue holder available under this networking package.
 */
package com.melnebex.drivekit.networking.utils

typealias VolleyManager = com.melnebex.networking.VolleyManager
