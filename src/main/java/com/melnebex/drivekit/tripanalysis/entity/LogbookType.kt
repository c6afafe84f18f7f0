/*
 * Trip logbook category, with UNKNOWN as the value outside the two set ones, PRO and PERSO.
 */
package com.melnebex.drivekit.tripanalysis.entity

enum class LogbookType {
    UNKNOWN, PRO, PERSO
}
