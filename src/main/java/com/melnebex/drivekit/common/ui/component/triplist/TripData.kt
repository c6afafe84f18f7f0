/*
 * Plain enum of three trip data kinds, with no attached values.
 */
package com.melnebex.drivekit.common.ui.component.triplist

enum class TripData { SAFETY, ECO_DRIVING, DISTRACTION }
