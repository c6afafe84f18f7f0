/*
 * JSON shape of one coaching message: only id and read are non-null, and the dates and texts may
 * be absent.
 */
package com.melnebex.drivekit.coaching

import java.util.Date

class CoachingMessageResponse(
    val id: String, val title: String?, val message: String?, val emissionDate: Date?, val startDate: Date?,
    val endDate: Date?, val read: Boolean, val senderFirstname: String?, val senderLastname: String?,
    val type: String?, val theme: String?, val reportType: String?
)
