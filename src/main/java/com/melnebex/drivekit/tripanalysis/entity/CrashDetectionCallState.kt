/*
 * Either no call, or a call carrying its audio system name when known.
 */
package com.melnebex.drivekit.tripanalysis.entity

sealed class CrashDetectionCallState {
    object NO_CALL : CrashDetectionCallState()
    class CALLING(val audioSystem: String?) : CrashDetectionCallState()
}
