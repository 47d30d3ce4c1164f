package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Reads the bonded devices into pairedDevices, and selects the last used one if none is selected. */
fun refreshPairedDevices(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bluetoothAdapter: BluetoothAdapter?,
    sharedPrefs: SharedPreferences,
    pairedDevices: MutableState<List<BluetoothDevice>>,
    selectedDevice: MutableState<BluetoothDevice?>
) {
    // Before Android 12 (S) there is no BLUETOOTH_CONNECT runtime permission, so the check is
    // skipped there. When it is missing, the list is left unchanged and the function returns
    // early.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
    ) {
        permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
        return
    }
    // A null adapter (no Bluetooth hardware) yields an empty list, which also disables the
    // paired-device field of SettingsDialog.
    pairedDevices.value = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
    // 마지막으로 사용한 기기가 페어링 목록에 있으면 자동 선택
    val lastDeviceAddress = sharedPrefs.getString("last_bt_device_address", null)
    // Auto-selection runs only while nothing is selected, so a refresh after a bond change
    // never overrides a device the user picked by hand.
    if (lastDeviceAddress != null && selectedDevice.value == null) {
        pairedDevices.value.find { it.address == lastDeviceAddress }?.let { selectedDevice.value = it }
    }
}
