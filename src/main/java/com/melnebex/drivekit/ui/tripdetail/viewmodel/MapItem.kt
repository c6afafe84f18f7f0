/*
 * The six map items; DriverDataUI shows all of them by default.
 */
package com.melnebex.drivekit.ui.tripdetail.viewmodel

enum class MapItem { SAFETY, ECO_DRIVING, DISTRACTION, SPEEDING, INTERACTIVE_MAP, SYNTHESIS }
