/*
 * Handles fused location updates and drops fixes less accurate than 30 m or placed at 0,0. While
 * the NTRIP-connected flag is false, it publishes each fix as the current location and adds fixes
 * to the recording track at intervals of at least the set number of seconds.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationUpdateCallback(
    private val lastKnownBearingState: MutableState<Float>,
    private val isNtripConnectedState: MutableState<Boolean>,
    private val currentLocationState: MutableState<Location?>,
    private val isRecordingState: MutableState<Boolean>,
    private val recordingTrackState: MutableState<List<Location>>,
    private val lastRecordingTimeState: MutableState<Long>,
    private val recordingIntervalState: MutableState<Float>
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        // Only the newest fix in the batch is used, and a result without one is ignored.
        val location = locationResult.lastLocation ?: return
        if (location.accuracy > 30f || (location.latitude == 0.0 && location.longitude == 0.0)) return
        // Bearing is updated before the NTRIP check, so the heading stays current even when NTRIP
        // supplies the position.
        if (location.hasBearing()) lastKnownBearingState.value = location.bearing
        if (!isNtripConnectedState.value) {
            currentLocationState.value = location
            if (isRecordingState.value) {
                val currentTime = System.currentTimeMillis()
                // The first point is recorded at once. Later points wait for the interval, given
                // in seconds: for example, 2.5 means 2500 ms since the last recorded point.
                if (recordingTrackState.value.isEmpty() ||
                    (currentTime - lastRecordingTimeState.value) >= recordingIntervalState.value * 1000
                ) {
                    recordingTrackState.value = recordingTrackState.value + location
                    lastRecordingTimeState.value = currentTime
                }
            }
        }
    }
}
