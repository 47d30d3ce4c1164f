/*
 * Offers the Bluetooth dialog's three buttons and implements the reconnect behind "연결". reconnect
 * reads the stored receiver address and NTRIP settings, looks the address up among bonded devices,
 * and hands everything to NtripClient.connect together with the caller's callbacks. Any missing
 * setting or device shows a toast and sets showBluetoothDialog to true. Success itself never hides
 * the dialog from here.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * The buttons of the Bluetooth dialog, which has no other way out: connect with the saved
 * receiver and NTRIP settings, open Settings in its place, or close it.
 */
@Composable
fun BluetoothDialogContent(
    activity: ComponentActivity,
    sharedPrefs: SharedPreferences,
    context: Context,
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    showSettingsDialog: MutableState<Boolean>,
    showBluetoothDialog: MutableState<Boolean>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The dialog state is passed in so that a failed reconnect can show the dialog again.
        Button(onClick = { reconnect(sharedPrefs, context, ntripConnectionCallbacks, ntripClient, showBluetoothDialog) }) { Text("연결") }
        // Both flags change in one click, so the Settings dialog replaces this one and the two
        // never show together.
        Button(onClick = {
            showBluetoothDialog.value = false
            showSettingsDialog.value = true
        }) { Text("설정") }
        Button(onClick = { showBluetoothDialog.value = false }) { Text("닫기") }
    }
}

/**
 * The `?:` fallbacks satisfy Kotlin's nullable String? type. The port defaults to "2101" and the
 * other fields to empty strings when nothing was stored.
 */
fun reconnect(
    sharedPrefs: SharedPreferences,
    context: Context,
    ntripConnectionCallbacks: ConnectionCallbacks,
    ntripClient: NtripClient,
    showBluetoothDialog: MutableState<Boolean>
) {
    val lastDeviceAddress = sharedPrefs.getString("last_bt_device_address", null)
    val ntripServer = sharedPrefs.getString("ntrip_server", "") ?: ""
    val ntripPort = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
    val ntripUser = sharedPrefs.getString("ntrip_user", "") ?: ""
    val ntripPassword = sharedPrefs.getString("ntrip_password", "") ?: ""
    val ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

    // Reconnecting needs a stored device address, server and mountpoint. The device must also
    // still be bonded.
    if (lastDeviceAddress != null && ntripServer.isNotBlank() && ntripMountpoint.isNotBlank()) {
        // A null adapter, as on a device without Bluetooth, gives a null device and ends in the
        // "not found" branch.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Only bonded devices are searched, matched by their exact stored address.
        val device = bluetoothAdapter?.bondedDevices?.find { it.address == lastDeviceAddress }
        if (device != null) {
            // A non-numeric port skips the connection without any message.
            val port = ntripPort.toIntOrNull()
            if (port != null) {
                Toast.makeText(context, "마지막 장치에 다시 연결합니다: ${device.name}", Toast.LENGTH_SHORT).show()
                // The outcome arrives later through ntripConnectionCallbacks, not as a return
                // value.
                ntripClient.connect(ntripServer, port, ntripUser, ntripPassword, ntripMountpoint, device, ntripConnectionCallbacks)
            }
        } else {
            Toast.makeText(context, "저장된 장치를 찾을 수 없습니다. 설정을 확인하세요.", Toast.LENGTH_SHORT).show()
            // The dialog is shown again so the user can reach Settings from it.
            showBluetoothDialog.value = true
        }
    } else {
        Toast.makeText(context, "NTRIP 설정이 완료되지 않았습니다.", Toast.LENGTH_SHORT).show()
        // The same recovery applies when the server, mountpoint or device address is missing.
        showBluetoothDialog.value = true
    }
}
