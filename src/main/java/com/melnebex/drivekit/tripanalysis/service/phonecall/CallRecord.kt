package com.melnebex.drivekit.tripanalysis.service.phonecall

/** Audio route of a call; names go to the server as strings. */
enum class CallAudioSystem {
    UNKNOWN,
    SPEAKER,
    LOUDSPEAKER,
    HEADPHONE,
    A2DP,
    HANDSFREE,
    CAR_AUDIO
}

enum class CallState {
    IDLE,
    RINGING,
    OFFHOOK
}

enum class CallDirection {
    INCOMING,
    UNKNOWN
}

/** One call seen during a trip; times are in seconds, as given to updateCallState. */
class CallRecord(val startTime: Double, val direction: CallDirection) {
    var endTime: Double? = null
    var nearPercentage = 0
    var audioSystem = CallAudioSystem.UNKNOWN
        private set
    var bluetoothMajorClass = -1
        private set
    var inputTypes: String? = null
    var outputType: String? = null
    var outputProductName: String? = null

    fun setAudioSystem(audioSystem: CallAudioSystem, bluetoothMajorClass: Int) {
        this.audioSystem = audioSystem
        this.bluetoothMajorClass = bluetoothMajorClass
    }
}
