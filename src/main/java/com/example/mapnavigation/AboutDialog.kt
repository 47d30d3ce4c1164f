/*
 * Shows an About dialog: Watch sends a fixed web address to whichever app views it, while Close
 * and taps outside both call the caller's dismiss callback.
 */
package com.example.mapnavigation

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun AboutDialog(onDismissRequest: () -> Unit) {
    // Read during composition because the click handler later runs outside composable scope.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/4SFV8_mtgEE?si=Z3DI2-6kH1xWbiaW"))
                context.startActivity(intent)
            }) {
                // Pressing Watch leaves the dialog open, since it never calls the dismiss
                // callback.
                Text("Watch")
            }
        },
        dismissButton = {
            Button(onClick = onDismissRequest) {
                Text("Close")
            }
        },
        title = {
            Text("About")
        },
        text = {
            Text("Map navigation")
        }
    )
}
