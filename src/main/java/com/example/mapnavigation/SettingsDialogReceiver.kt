/*
 * Turns Bluetooth broadcasts into updates of shared Compose state. A found device is added to the
 * discovered list unless its address is already there. The end of discovery clears the discovering
 * flag. A completed bond refreshes the paired devices through refreshPairedDevices.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class SettingsDialogReceiver(
    private val discoveredDevices: MutableState<List<BluetoothDevice>>,
    private val isDiscovering: MutableState<Boolean>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val bluetoothAdapter: BluetoothAdapter,
    private val sharedPrefs: SharedPreferences,
    private val pairedDevices: MutableState<List<BluetoothDevice>>,
    private val selectedDevice: MutableState<BluetoothDevice?>
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // From API 33 the typed getParcelableExtra is used, and older versions fall back
                // to the deprecated untyped call.
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }

                // A broadcast without a device extra is ignored.
                device?.let {
                    // 중복 제거
                    if (discoveredDevices.value.none { dev -> dev.address == it.address }) {
                        // Devices are matched by address, so if the same address arrives twice
                        // during a scan, the list grows only once.
                        discoveredDevices.value = (discoveredDevices.value + it).distinctBy { it.address }
                    }
                }
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                isDiscovering.value = false // 검색 완료 시 상태 변경
                Toast.makeText(context, "검색 완료", Toast.LENGTH_SHORT).show()
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // The Int.MIN_VALUE default matches no bond state, so a missing extra does
                // nothing.
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)
                if (state == BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(context, "페어링 성공", Toast.LENGTH_SHORT).show()
                    // This passes the constructor's context rather than the onReceive parameter.
                    refreshPairedDevices(this.context, permissionLauncher, bluetoothAdapter, sharedPrefs, pairedDevices, selectedDevice)
                }
            }
        }
    }
}
