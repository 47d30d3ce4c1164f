/*
 * Adds tracks and POIs read from a GPX file to the shown track and POI lists, then shows a
 * confirmation toast.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState

private fun loadGpxResult(
    loadedTracks: List<Location>,
    loadedPois: List<PoiPoint>,
    context: Context,
    previousTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>
) {
    // New items go after existing ones, so repeated loads add up rather than replace.
    previousTrackState.value = previousTrackState.value + loadedTracks
    poiListState.value = poiListState.value + loadedPois
    Toast.makeText(context, "GPX 파일을 불러왔습니다.", Toast.LENGTH_SHORT).show()
}
