/*
 * Recorder states that SdkState subclasses report and callers compare against.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

enum class State {
    INACTIVE, STARTING, RUNNING, STOPPING, LOST
}
