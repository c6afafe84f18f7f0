package com.melnebex.drivekit.challenge.ui

import com.melnebex.drivekit.challenge.DriveKitChallenge

object ChallengeUI {
    // Loading the module registers its sync listener, so a queued challenge sync finds it.
    fun initialize() {
        DriveKitChallenge.hashCode()
    }
}
