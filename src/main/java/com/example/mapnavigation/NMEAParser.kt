package com.example.mapnavigation

/** Keeps the recording interval (seconds) that the settings' interval field was last changed to. */
object NMEAParser {
    private var recordingInterval = 5.0f

    fun setRecordingInterval(interval: Float) {
        recordingInterval = interval
    }
}
