/*
 * Draws the main map screen: a map layer, or a text prompt when no map file is chosen, with
 * overlays for the position readout, track and POI counts, side buttons and a toggleable bottom
 * menu. Every piece of state arrives as a MutableState owned by the caller. invoke reads those
 * states to render and writes them from click handlers. Most buttons only set a show flag or bump
 * a counter, and other code acts on that change. The file pickers are started through launchers
 * passed in, so their results are handled wherever those launchers were registered.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import org.mapsforge.core.model.LatLong
import java.util.Locale

/**
 * Holds no state of its own. Each constructor parameter is a shared handle, so a write here, such
 * as showMenu or isRecording, is seen by every other reader of the same state, and a read here
 * subscribes invoke to recomposition when it changes.
 */
class MainScreenContent(
    private val mapUri: MutableState<Uri?>,
    private val themeUri: MutableState<Uri?>,
    private val currentLocation: MutableState<Location?>,
    private val centerOnGpsTrigger: MutableState<Int>,
    private val previousTrack: MutableState<List<Location>>,
    private val recordingTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>,
    private val destination: MutableState<PoiPoint?>,
    private val phoneBearing: MutableState<Float>,
    private val lastKnownBearing: MutableState<Float>,
    private val showBluetoothDialog: MutableState<Boolean>,
    private val activity: ComponentActivity,
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val ntripClient: NtripClient,
    private val ntripConnectionCallbacks: ConnectionCallbacks,
    private val showSettingsDialog: MutableState<Boolean>,
    private val showNtripDataDialog: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val epsgCode: MutableState<String>,
    private val ntripStatus: MutableState<String>,
    private val showMenu: MutableState<Boolean>,
    private val poiLocationToAdd: MutableState<Location?>,
    private val showAddPoiDialog: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val showStopRecordingDialog: MutableState<Boolean>,
    private val lastRecordingTime: MutableState<Long>,
    private val showAboutDialog: MutableState<Boolean>,
    private val showAltitudeProfileDialog: MutableState<Boolean>,
    private val showPoiSelectionDialog: MutableState<Boolean>,
    private val loadGpxLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val mapLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val themeLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showSaveDialog: MutableState<Boolean>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
) {

    // Renders one frame of the screen within the scaffold's paddingValues. It recomposes whenever
    // any state read below changes, so the work done on each call, like the track conversions,
    // runs again on those changes.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Box children are drawn in declaration order, so the map must come first to stay
        // underneath the dialog, info rows, side buttons and menu declared after it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Map as the background layer
            val currentMapUri = mapUri.value
            // The map is only built once mapUri holds a file. themeUri may still be null at that
            // point and is passed through as it is.
            if (currentMapUri != null) {
                // Both location lists are converted to LatLong on every recomposition. Only
                // latitude and longitude are kept, so altitude and other Location fields never
                // reach the map layer.
                MapViewContainer(
                    modifier = Modifier.fillMaxSize(),
                    mapUri = currentMapUri,
                    themeUri = themeUri.value,
                    currentLocation = currentLocation.value,
                    centerOnGpsTrigger = centerOnGpsTrigger.value,
                    previousTrackPoints = previousTrack.value
                        .map { LatLong(it.latitude, it.longitude) },
                    recordingTrackPoints = recordingTrack.value
                        .map { LatLong(it.latitude, it.longitude) },
                    poiPoints = poiList.value,
                    destination = destination.value,
                    phoneBearing = phoneBearing.value,
                    gpsBearing = lastKnownBearing.value
                )
            } else {
                // The fallback fills the whole area and centers its prompt, so the overlays still
                // render on top of it.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("지도 파일을 선택해주세요.")
                }
            }

            // onDismissRequest does nothing, so a back press or outside tap leaves the dialog
            // open. Closing depends on BluetoothDialogContent, which is handed showBluetoothDialog
            // and showSettingsDialog to change.
            if (showBluetoothDialog.value) {
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {
                        BluetoothDialogContent(
                            activity = activity,
                            sharedPrefs = sharedPrefs,
                            context = context,
                            ntripClient = ntripClient,
                            ntripConnectionCallbacks = ntripConnectionCallbacks,
                            showSettingsDialog = showSettingsDialog,
                            showBluetoothDialog = showBluetoothDialog
                        )
                    },
                    dismissButton = {},
                    title = { Text("Bluetooth") },
                    text = { Text("Bluetooth") }
                )
            }

            // Top components column
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Info section at the top (위쪽 행: 좌표 정보)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable(onClick = { showNtripDataDialog.value = true }),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The elvis branch runs only when there is no location, because the let block
                    // returns Unit, not null. The weighted Spacer then keeps the tappable black
                    // bar at full width with empty content.
                    currentLocation.value?.let { location ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The readout turns green only while isNtripConnected is true and
                            // stays white otherwise. This applies to all three lines that use
                            // textColor.
                            val isConnected = isNtripConnected.value
                            val textColor = if (isConnected) Color.Green else Color.White

                            // The EPSG code is compared as a string. Only "4326" shows raw WGS84
                            // degrees with 7 decimals, for example "Lat: 37.1234567, Lon:
                            // 127.0000000". Any other code goes through transformCoordinates.
                            val coordText = if (epsgCode.value == "4326") {
                                // Locale.US keeps '.' as the decimal separator
                                String.format(Locale.US, "Lat: %.7f, Lon: %.7f", location.latitude, location.longitude)
                            } else {
                                // The transform is keyed on both the Location object and the code.
                                // It runs again only when a new fix arrives or the EPSG setting
                                // changes, not on unrelated recompositions.
                                val transformed = remember(location, epsgCode.value) {
                                    transformCoordinates(location, epsgCode.value)
                                }
                                // A null result from transformCoordinates falls back to the same
                                // degree format as the 4326 branch. Projected values are shown
                                // with 3 decimals, which is millimetres when the units are metres.
                                if (transformed != null) {
                                    String.format(Locale.US, "X: %.3f, Y: %.3f", transformed.x, transformed.y)
                                } else {
                                    // Fallback: use latitude/longitude if transformation fails
                                    String.format(Locale.US, "Lat: %.7f, Lon: %.7f", location.latitude, location.longitude)
                                }
                            }

                            // Location.accuracy and altitude are both in metres. Accuracy is shown
                            // with three decimals and altitude with two, using the US locale like
                            // the lines above.
                            val accuracyAltText = String.format(Locale.US, "오차: %.3fm, 고도: %.2fm", location.accuracy, location.altitude)

                            Text(coordText, color = textColor)
                            Text(accuracyAltText, color = textColor)

                            Text(
                                text = ntripStatus.value,
                                color = textColor,
                                fontWeight = FontWeight.Bold
                            )

                            // Drawn only when a destination is set. distanceTo gives metres along
                            // the WGS84 ellipsoid from the current fix to the POI.
                            destination.value?.let { dest ->
                                val distance = location.distanceTo(dest.location)
                                val bearing = location.bearingTo(dest.location)
                                // bearingTo returns degrees in -180..180. Adding 360 and taking
                                // the remainder maps this to 0..360: -90 becomes 270 and 45 stays
                                // 45.
                                val normalizedBearing = (bearing + 360) % 360
                                val direction = degreesToCardinalDirection(normalizedBearing)
                                // This distance uses String.format's default-locale form, unlike
                                // the Locale.US formats above, so its decimal separator follows
                                // the device locale.
                                Text("목적지: ${dest.name} - ${"%.2f".format(distance)}m, $direction", color = Color.Cyan)
                            }
                        }
                    } ?: Spacer(Modifier.weight(1f))
                }

                // Row for menu and track info
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Spacer to push content to the right
                    Spacer(Modifier.weight(1f))

                    // Menu button
                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        // Toggles the bottom menu. The menu stays open until this button or
                        // another writer of showMenu clears the flag.
                        Button(onClick = { showMenu.value = !showMenu.value }) { Text("Menu") }
                        Spacer(Modifier.height(8.dp))
                        // This counts points, not tracks: 120 points in previousTrack plus 30 in
                        // recordingTrack shows T:150.
                        val trackCount = previousTrack.value.size + recordingTrack.value.size
                        // The two counts sit on separate lines, for example "T:150\nP:3" for three
                        // POIs.
                        val trackInfo = "T:$trackCount\nP:${poiList.value.size}"
                        Text(
                            text = trackInfo,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 4.dp)
                        )
                    }
                }
            }

            // Side buttons in the middle-right
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(16.dp)
                    .offset(y = 84.dp), // 84dp 아래로 이동
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // All side buttons share one 36 dp size, applied to their label text.
                val iconModifier = Modifier.size(36.dp)

                // The current fix is copied into poiLocationToAdd at tap time, so the add dialog
                // works with that snapshot even if newer fixes arrive while it is open. The button
                // is disabled until a fix exists.
                IconButton(onClick = {
                    poiLocationToAdd.value = currentLocation.value
                    showAddPoiDialog.value = true
                }, enabled = currentLocation.value != null) { Text("+", modifier = iconModifier) }

                // Stop only asks for confirmation. Actually ending the recording is left to
                // whatever handles showStopRecordingDialog.
                if (isRecording.value) {
                    IconButton(onClick = { showStopRecordingDialog.value = true }) { Text("Stop", modifier = iconModifier) }
                } else {
                    // The order matters here. recordingTrack is appended to previousTrack before
                    // it is cleared, otherwise its points would be lost. Starting again after a
                    // recording therefore keeps every earlier point in previousTrack.
                    IconButton(onClick = {
                        // Move the current recording into the previous track and start a fresh one
                        previousTrack.value = previousTrack.value + recordingTrack.value
                        recordingTrack.value = emptyList()
                        isRecording.value = true
                        lastRecordingTime.value = 0L
                    }) { Text("Rec", modifier = iconModifier) }
                }

                // Each tap produces a new counter value, for example 4 to 5. Repeated taps with an
                // unchanged position still reach MapViewContainer as a change. The button is
                // disabled while there is no fix.
                IconButton(onClick = { centerOnGpsTrigger.value = centerOnGpsTrigger.value + 1 }, enabled = currentLocation.value != null) { Text("GPS", modifier = iconModifier) }

                IconButton(onClick = { showAboutDialog.value = true }) { Text("About", modifier = iconModifier) }

                IconButton(onClick = { showAltitudeProfileDialog.value = true }) { Text("Altitude", modifier = iconModifier) }

                IconButton(onClick = { showPoiSelectionDialog.value = true }) { Text("POI", modifier = iconModifier) }
            }

            // The hidden column that appears when the menu is toggled
            if (showMenu.value) {
                // Padding is applied before background, so the translucent tint covers only the
                // inset area, 16 dp in from each side and 8 dp from top and bottom.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(16.dp, 8.dp)
                        .background(Color.Black.copy(alpha = 0.5f)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    val iconModifier = Modifier.size(36.dp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = { loadGpxLauncher.launch("*/*") }) { Text("Load", modifier = iconModifier) }
                        // Save is enabled when there is anything to write: points in either track
                        // list or at least one POI.
                        IconButton(
                            onClick = { showSaveDialog.value = true },
                            enabled = previousTrack.value.isNotEmpty() || recordingTrack.value.isNotEmpty() || poiList.value.isNotEmpty()
                        ) { Text("Save", modifier = iconModifier) }
                        // Map files are picked by the generic binary MIME type, which the document
                        // picker uses to filter what it offers.
                        IconButton(onClick = { mapLauncher.launch(arrayOf("application/octet-stream")) }) { Text("Map", modifier = iconModifier) }
                        // Theme files are offered under either XML MIME type, since providers
                        // report XML as either one.
                        IconButton(onClick = { themeLauncher.launch(arrayOf("application/xml", "text/xml")) }) { Text("Theme", modifier = iconModifier) }
                        // Delete only raises a confirmation flag and removes nothing here.
                        IconButton(onClick = { showDeleteConfirmDialog.value = true }) { Text("Delete", modifier = iconModifier) }
                        // This is the same showSettingsDialog state that BluetoothDialogContent
                        // receives, so settings can be opened from either place.
                        IconButton(onClick = { showSettingsDialog.value = true }) { Text("Settings", modifier = iconModifier) }
                    }
                }
            }
        }
    }
}
