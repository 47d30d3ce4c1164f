/*
 * Shows the recorded track's altitudes as a line chart in a dialog, or a notice when the track is
 * empty, with the lowest and highest altitude below the chart.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Altitude along the track points, in recording order, scaled between the lowest and highest. */
@Composable
fun AltitudeProfileDialog(track: List<Location>, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { Button(onClick = onDismissRequest) { Text("닫기") } },
        title = { Text("고도 프로필") },
        text = {
            if (track.isEmpty()) {
                Text("표시할 경로가 없습니다.")
            } else {
                // For example, altitudes 10, 30 and 20 give min 10 and max 30.
                val minAltitude = track.minOf { it.altitude }
                val maxAltitude = track.maxOf { it.altitude }
                Column {
                    Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
                        // A flat track is drawn along the middle instead of dividing by zero.
                        val range = (maxAltitude - minAltitude).takeIf { it > 0.0 }
                        val points = track.mapIndexed { index, location ->
                            val x = if (track.size > 1) size.width * index / (track.size - 1) else size.width / 2
                            // Canvas y grows downward, so the value is inverted. The lowest
                            // altitude lands at the bottom and the highest at the top; with min 10
                            // and max 30, altitude 20 gives half the height.
                            val y = range?.let { size.height * (1 - ((location.altitude - minAltitude) / it)).toFloat() } ?: (size.height / 2)
                            Offset(x, y)
                        }
                        // Lines are drawn first, so the red dots drawn after them stay visible on
                        // top.
                        points.zipWithNext { a, b -> drawLine(Color.Blue, a, b, strokeWidth = 3.dp.toPx()) }
                        points.forEach { drawCircle(Color.Red, 3.dp.toPx(), it) }
                    }
                    // Locale.US keeps a decimal point whatever the device locale is.
                    Text(String.format(Locale.US, "최저: %.2fm, 최고: %.2fm", minAltitude, maxAltitude))
                }
            }
        }
    )
}
