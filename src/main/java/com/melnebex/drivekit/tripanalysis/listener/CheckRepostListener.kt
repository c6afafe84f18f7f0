/*
 * Told when a repost pass over stored trips ends.
 */
package com.melnebex.drivekit.tripanalysis.listener

interface CheckRepostListener {
    fun onCheckRepostFinished()
}
