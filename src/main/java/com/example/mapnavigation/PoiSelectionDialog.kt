/*
 * Shows a dialog that lists saved points of interest and reports a tapped point through a
 * callback. The user can sort the points by name or by distance from the current position.
 * PoiSelectionDialog keeps the sort mode in remembered state and derives a sorted list from it. It
 * then hands each entry to PoiItemRow along with an optional composable that renders the formatted
 * distance. Small text composables supply the fixed title and button labels; the confirm button
 * stops navigation and the dismiss button only closes the dialog.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The caller controls visibility, because the dialog never hides itself, so onPoiSelected,
 * onStopNavigation and onDismissRequest must close it if that is wanted. The sort mode starts at
 * name order, survives recomposition and resets when the dialog leaves composition.
 */
@Composable
fun PoiSelectionDialog(
    poiList: List<PoiPoint>,
    currentLocation: Location?,
    onPoiSelected: (PoiPoint) -> Unit,
    onStopNavigation: () -> Unit,
    onDismissRequest: () -> Unit
) {
    // Mutable state to keep track of the selection mode
    var sortMode by remember { mutableStateOf("이름순") }

    // Remember sorted list based on selected sort mode, POI list, and current location
    val sortedPoiList = remember(poiList, sortMode, currentLocation) {
        // Distance order needs a position, so if currentLocation is null while distance mode is
        // still selected, the list keeps poiList's own order.
        if (sortMode == "거리순") {
            currentLocation?.let { location ->
                poiList.sortedBy { it.location.distanceTo(location) }
            } ?: poiList
        } else { // 이름순
            // sortedBy is stable and compares names in String natural order, so uppercase letters
            // sort before lowercase ones and equal names keep their input order.
            poiList.sortedBy { it.name }
        }
    }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = {
            TitleText()
        },
        confirmButton = {
            Button(onClick = onStopNavigation) {
                StopNavigationText()
            }
        },
        dismissButton = {
            Button(onClick = onDismissRequest) {
                DismissText()
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Radio button for '이름순' (Alphabetical sort)
                    RadioButton(
                        selected = sortMode == "이름순",
                        onClick = { sortMode = "이름순" }
                    )
                    Text("이름순")

                    // Radio button for '거리순' (Distance-based sort)
                    RadioButton(
                        selected = sortMode == "거리순",
                        onClick = { sortMode = "거리순" },
                        enabled = currentLocation != null // Only enable if location is known
                    )
                    Text("거리순")
                }

                Spacer(modifier = Modifier.height(8.dp))

                // This is empty only when poiList itself is empty, since neither sort drops
                // entries.
                if (sortedPoiList.isEmpty()) {
                    Text("저장된 지점이 없습니다.")
                } else {
                    // The item lambda is rebuilt only when the list, the position or the selection
                    // callback changes. Each of these must stay a key here, or rows would keep
                    // stale distances or call a stale callback.
                    val itemContent: LazyListScope.() -> Unit = remember(sortedPoiList, currentLocation, onPoiSelected) {
                        // Lambda to populate the list items
                        {
                            items(sortedPoiList) { poi ->
                                // 1. Distance Calculation and Formatting
                                val distanceText: (@Composable () -> Unit)? = if (currentLocation != null) {
                                    val distanceMeters = poi.location.distanceTo(currentLocation)
                                    // distanceTo returns metres as a Float, so 1500 m becomes "1.5
                                    // km", while 850.7 m is truncated by toInt to "850 m".
                                    val formattedDistance = if (distanceMeters >= 1000) {
                                        // Convert to kilometers for large distances
                                        String.format("%.1f km", distanceMeters / 1000)
                                    } else {
                                        // Use simple meters for short distances
                                        "${distanceMeters.toInt()} m"
                                    }
                                    { DistanceText(formattedDistance) }
                                } else {
                                    // A null slot makes PoiItemRow show no distance at all for
                                    // this row.
                                    null // Null composable for no calculation
                                }

                                // 2. List Item Composable
                                PoiItemRow(
                                    name = poi.name,
                                    latitude = poi.location.latitude,
                                    longitude = poi.location.longitude,
                                    distanceText = distanceText,
                                    onClick = { onPoiSelected(poi) }
                                )
                            }
                        }
                    }

                    LazyColumn(
                        content = itemContent
                    )
                }
            }
        },
    )
}

@Composable
fun TitleText() {
    Text("목적지 선택")
}

@Composable
fun StopNavigationText() {
    Text("안내 중지")
}

@Composable
fun DismissText() {
    Text("닫기")
}

@Composable
fun DistanceText(text: String) {
    Text(text)
}

/** One POI: its name and WGS84 position, and its distance when the current position is known. */
@Composable
fun PoiItemRow(
    name: String,
    latitude: Double,
    longitude: Double,
    distanceText: (@Composable () -> Unit)?,
    onClick: () -> Unit
) {
    // The whole row is the click target, and because padding is applied after clickable, the
    // vertical padding lies inside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the name column take all the width left over after the distance, which
        // pushes the distance to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.Bold)
            // Locale.US keeps a dot as the decimal separator on any device locale, and seven
            // decimals of a degree is roughly centimetre resolution.
            Text(String.format(Locale.US, "%.7f, %.7f", latitude, longitude))
        }
        distanceText?.invoke()
    }
}
