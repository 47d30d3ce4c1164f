/*
 * Builds a Compose settings dialog that picks the EPSG coordinate system, the recording interval,
 * a paired Bluetooth GNSS receiver and NTRIP caster details, and then saves them or opens an NTRIP
 * connection. Each editable value is read once from the "app_prefs" SharedPreferences into
 * remembered Compose state. It is written back only by the Save and NTRIP connect buttons, but the
 * EPSG choice and the interval also go to WGS84LonLatTransformation and NMEAParser as soon as they
 * change. Bluetooth broadcasts go to a SettingsDialogReceiver registered for the dialog's
 * lifetime, which is built with the same paired, discovered, discovering and selected-device state
 * holders. Permissions go through one multi-permission launcher, and a lifecycle observer re-reads
 * the battery-optimisation exemption whenever the host resumes.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * All settings state lives inside this composable. onDismissRequest runs after a successful Save
 * as well as on Close and outside taps. onIntervalSaved receives the parsed interval only on Save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("MissingPermission")
@Composable
fun SettingsDialog(
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    onDismissRequest: () -> Unit,
    onIntervalSaved: (Float) -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not an Activity. The permission callback then falls back to a plain
    // toast, because shouldShowRequestPermissionRationale needs an Activity.
    val activity = LocalContext.current as? Activity
    // Observed so the battery-optimisation status can be read again on ON_RESUME.
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one SharedPreferences handle across recompositions. Every key read or written
    // in this dialog lives in "app_prefs".
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    // Read only when the dialog enters composition. It defaults to "5186" when the key is absent,
    // and the elvis covers the nullable return type of getString.
    var selectedEpsg by remember {
        mutableStateOf(
            sharedPrefs.getString(
                "epsg_code",
                "5186"
            ) ?: "5186"
        )
    }
    // The stored interval is a Float but is shown as a whole number. toInt truncates, so a stored
    // 2.5f appears as "2" and the default 5.0f as "5".
    var intervalInput by remember {
        mutableStateOf(
            sharedPrefs.getFloat(
                "recording_interval",
                5.0f
            ).toInt().toString()
        )
    }

    // getDefaultAdapter returns null on devices without Bluetooth. Each use below either passes it
    // on, goes through ?. or returns early on null.
    val bluetoothAdapter = remember { BluetoothAdapter.getDefaultAdapter() }
    // Each list is kept as a State object and also delegated to a var. The var reads and writes it
    // inside this composable, while the State object is handed to refreshPairedDevices and
    // SettingsDialogReceiver so code outside the composable can change the same value and trigger
    // recomposition.
    val pairedDevicesState = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var pairedDevices by pairedDevicesState
    val discoveredDevicesState = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var discoveredDevices by discoveredDevicesState
    val isDiscoveringState = remember { mutableStateOf(false) }
    var isDiscovering by isDiscoveringState
    // Set by the permission callback when a requested permission can no longer be asked for
    // in-app. It shows the dialog that links to the app's system settings.
    var showPermissionDeniedDialog by remember { mutableStateOf(false) }

    // The NTRIP fields are read from prefs once. Typing changes only this state until Save or
    // NTRIP connect persists it, so closing the dialog discards unsaved edits.
    var ntripServer by remember {
        mutableStateOf(
            sharedPrefs.getString(
                "ntrip_server",
                ""
            ) ?: ""
        )
    }
    // The port is kept as text so partial input can be edited. It defaults to "2101" and is parsed
    // with toIntOrNull only when fetching or connecting.
    var ntripPort by remember {
        mutableStateOf(
            sharedPrefs.getString(
                "ntrip_port",
                "2101"
            ) ?: "2101"
        )
    }
    var ntripUser by remember {
        mutableStateOf(
            sharedPrefs.getString(
                "ntrip_user",
                ""
            ) ?: ""
        )
    }
    var ntripPassword by remember {
        mutableStateOf(
            sharedPrefs.getString(
                "ntrip_password",
                ""
            ) ?: ""
        )
    }
    // Filled by typing, by choosing a preset, or by picking a fetched mount point.
    var ntripMountpoint by remember {
        mutableStateOf(
            sharedPrefs.getString(
                "ntrip_mountpoint",
                ""
            ) ?: ""
        )
    }

    // Set from the paired-device dropdown and also handed to refreshPairedDevices and the
    // receiver, so any of them can change it. NTRIP connect refuses to run while it is null.
    val selectedDeviceState = remember { mutableStateOf<BluetoothDevice?>(null) }
    var selectedDevice by selectedDeviceState

    // Filled only by a mount-point fetch. The mount-point menu can open only while this list is
    // non-empty.
    var mountPoints by remember { mutableStateOf<List<String>>(emptyList()) }
    // Disables the fetch button while a request is pending. The fetch callback clears it.
    var isFetchingMountPoints by remember { mutableStateOf(false) }
    var mountPointMenuExpanded by remember { mutableStateOf(false) }
    var pairedDeviceMenuExpanded by remember { mutableStateOf(false) } // 블루투스 페어링 드롭다운 제어
    // Shows NtripServerSelectionDialog on top of this dialog.
    var showServerListDialog by remember { mutableStateOf(false) }

    // Not remembered, so it is looked up again on each recomposition. The starting exemption
    // status is captured once in the remembered state below.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    var isIgnoringBatteryOptimizations by remember {
        mutableStateOf(powerManager.isIgnoringBatteryOptimizations(context.packageName))
    }

    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and onDispose removes the
    // old one. On every ON_RESUME the flag is read again; this is when the user comes back from
    // the system screen opened by the battery button, where the exemption may have changed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isIgnoringBatteryOptimizations =
                    powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The result is ignored. After Bluetooth is switched on, the user has to press the search
    // button again.
    val enableBluetoothLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // Shared by the scan, connect and refresh actions. It only reports the outcome and never
    // re-runs the action that asked, hence the "granted, please try again" toast. An empty result
    // map also counts as all granted, because all on an empty collection is true.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allPermissionsGranted = permissions.values.all { it }
            if (allPermissionsGranted) {
                Toast.makeText(context, "권한이 허용되었습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT)
                    .show()
            } else {
                // Without an Activity, the elvis below goes straight to the generic toast.
                activity?.let {
                    // 다시 묻지 않도록 거부된 권한이 있으면 앱 설정으로 안내
                    val permanentlyDenied = permissions.keys.any { perm ->
                        !ActivityCompat.shouldShowRequestPermissionRationale(it, perm)
                    }
                    // After a denial, a false rationale flag means Android will not show the
                    // prompt again, so only the app details screen can grant the permission. If
                    // any requested permission reports false, the settings dialog is shown instead
                    // of a toast.
                    if (permanentlyDenied) {
                        showPermissionDeniedDialog = true
                    } else {
                        Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
                    }
                } ?: Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT)
                    .show()
            }
        }

    // Binds the top-level refreshPairedDevices to this dialog's launcher, adapter, prefs and state
    // holders, so the call sites need no arguments.
    fun refreshPairedDevices() {
        refreshPairedDevices(context, permissionLauncher, bluetoothAdapter, sharedPrefs, pairedDevicesState, selectedDeviceState)
    }

    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (API 31,
    // S). Older releases have no such grant to check, so every permission counts as held there.
    // The context parameter shadows the outer one.
    fun hasBluetoothPermission(context: Context, permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    // There are three outcomes. With no adapter it does nothing. With a disabled adapter it asks
    // the system to enable Bluetooth but does not start discovery. With an enabled adapter it
    // starts discovery if BLUETOOTH_SCAN is held, or else requests that permission.
    fun startDiscovery() {
        if (bluetoothAdapter == null) return
        if (!bluetoothAdapter.isEnabled) {
            enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else {
            if (hasBluetoothPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            ) {
                // A restart clears the earlier results, so a discovery still marked as running is
                // cancelled first.
                if (isDiscovering) {
                    bluetoothAdapter.cancelDiscovery()
                }
                // Empties the list so it shows only devices found by this run. Nothing else in
                // this composable adds entries; the state holder is shared with the receiver.
                discoveredDevices = emptyList()
                bluetoothAdapter.startDiscovery()
                // Set regardless of the Boolean that startDiscovery returns. This composable never
                // sets it back to false, so leaving the searching state depends on the receiver,
                // which holds the same state and is registered for ACTION_DISCOVERY_FINISHED.
                isDiscovering = true
                Toast.makeText(context, "검색 시작...", Toast.LENGTH_SHORT).show()
            } else {
                // Requests only BLUETOOTH_SCAN. Discovery is not retried automatically after a
                // grant.
                permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN))
            }
        }
    }

    // Runs once, when the dialog first composes, so bonded devices load before the user presses
    // refresh.
    LaunchedEffect(Unit) {
        refreshPairedDevices()
    }

    // Remembered so that registering and unregistering below act on the same receiver instance.
    val settingsDialogReceiver = remember {
        SettingsDialogReceiver(discoveredDevicesState, isDiscoveringState, context, permissionLauncher, bluetoothAdapter, sharedPrefs, pairedDevicesState, selectedDeviceState)
    }

    // Keyed on Unit, so the receiver is registered once for the dialog's whole lifetime, with a
    // filter for found devices, discovery end and bond-state changes. On dispose, any running
    // discovery is cancelled before the receiver is unregistered, so scanning does not outlive the
    // dialog.
    DisposableEffect(Unit) {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(settingsDialogReceiver, filter)
        onDispose {
            bluetoothAdapter?.cancelDiscovery()
            context.unregisterReceiver(settingsDialogReceiver)
        }
    }

    // Offers the app's details page in system settings, where a permission the user blocked can
    // still be granted. Both buttons and an outside tap clear the flag.
    if (showPermissionDeniedDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDeniedDialog = false },
            title = { Text("권한 필요") },
            text = {
                Text(
                    "블루투스 SCAN 및 CONNECT 권한이 필요합니다. 앱 설정에서 권한을 허용해 주시기 바랍니다.",
                    fontSize = 15.sp
                )
            },
            confirmButton = {
                Button(onClick = {
                    val intent =
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // A "package" URI with this app's package name opens the details
                            // screen for this app.
                            data = Uri.fromParts(
                                "package",
                                context.packageName,
                                null
                            )
                        }
                    context.startActivity(intent)
                    showPermissionDeniedDialog = false
                }) {
                    Text("설정 열기")
                }
            },
            dismissButton = {
                Button(onClick = { showPermissionDeniedDialog = false }) {
                    Text("취소")
                }
            }
        )
    }

    // Choosing a preset copies its five values into the NTRIP fields and closes the list. Nothing
    // is saved until Save or NTRIP connect.
    if (showServerListDialog) {
        NtripServerSelectionDialog(
            onDismissRequest = { showServerListDialog = false },
            onServerSelected = { server, port, user, password, mountpoint ->
                ntripServer = server
                ntripPort = port
                ntripUser = user
                ntripPassword = password
                ntripMountpoint = mountpoint
                showServerListDialog = false
            }
        )
    }

    // Maps each code to its name. Sorting by key and converting back keeps the dropdown in
    // ascending order, because toMap keeps insertion order. Keys are compared as strings, which
    // matches numeric order here because every code has four digits.
    val epsgOptions = mapOf(
        "4326" to "WGS84",
        "5181" to "Korea 2000 / Central Belt",
        "5185" to "Korea 2000 / West Belt",
        "5186" to "Korea 2000 / Central Belt 2010",
        "5187" to "Korea 2000 / East Sea Belt",
        "5188" to "Korea 2000 / Unified CS"
    ).toList().sortedBy { (key, _) ->
        key
    }.toMap()

    // Open flag of the EPSG dropdown.
    var expanded by remember { mutableStateOf(false) }

    // A fixed height of 600 dp. The body is a LazyColumn, so the sections scroll inside it.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = {
                    val newIntervalFloat = intervalInput.toFloatOrNull() ?: 5f
                    sharedPrefs.edit {
                        // Save writes every field in one edit block (the androidx edit extension
                        // applies it asynchronously by default), reports the interval to the
                        // caller and closes the dialog. A blank interval is saved as 5, e.g. ""
                        // becomes 5f and "10" becomes 10f. The Bluetooth device address is not
                        // written here; only NTRIP connect stores it.
                        putString("epsg_code", selectedEpsg)
                        putFloat("recording_interval", newIntervalFloat)
                        putString("ntrip_server", ntripServer)
                        putString("ntrip_port", ntripPort)
                        putString("ntrip_user", ntripUser)
                        putString("ntrip_password", ntripPassword)
                        putString("ntrip_mountpoint", ntripMountpoint)
                    }
                    onIntervalSaved(newIntervalFloat)
                    Toast.makeText(context, "설정이 저장되었습니다.", Toast.LENGTH_SHORT).show()
                    onDismissRequest()
                }
            ) {
                Text("저장", fontSize = 16.sp)
            }
        },
        modifier = Modifier.height(600.dp),
        dismissButton = {
            Button(onClick = onDismissRequest) {
                Text("닫기", fontSize = 16.sp)
            }
        },
        title = { Text("설정") },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                item {
                    val itemWidth = 138.dp

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Toggles on taps on the anchor field and closes on an outside tap or a
                        // selection.
                        ExposedDropdownMenuBox(
                            expanded = expanded,
                            onExpandedChange = { expanded = !expanded },
                            modifier = Modifier.width(itemWidth)
                        ) {
                            // Shows "code - name", with "Unknown" when the stored code is none of
                            // the six options; e.g. a saved "3857" reads "3857 - Unknown".
                            OutlinedTextField(
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth(),
                                value = "$selectedEpsg - ${
                                    epsgOptions.getOrDefault(
                                        selectedEpsg,
                                        "Unknown"
                                    )
                                }",
                                onValueChange = {},
                                readOnly = true,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(
                                        expanded = expanded
                                    )
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                                    focusedLabelColor = MaterialTheme.colorScheme.primary,
                                    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    cursorColor = MaterialTheme.colorScheme.primary,
                                    focusedTrailingIconColor = MaterialTheme.colorScheme.primary,
                                    unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                                )
                            )
                            ExposedDropdownMenu(
                                expanded = expanded,
                                onDismissRequest = { expanded = false }
                            ) {
                                // Selecting a code reinitialises WGS84LonLatTransformation with it
                                // at once, before and apart from Save. Closing without saving
                                // leaves the stored epsg_code unchanged.
                                epsgOptions.forEach { (epsg, name) ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                "$epsg - $name",
                                                color = MaterialTheme.colorScheme.onSurface
                                            )
                                        },
                                        contentPadding = PaddingValues(horizontal = 8.dp),
                                        onClick = {
                                            selectedEpsg = epsg
                                            WGS84LonLatTransformation.initProj(epsg)
                                            expanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                item {
                    Text(
                        "RTK 조사 간격(Sec), 기본 5초",
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Accepts an edit only if every character is a digit, so decimals, signs
                        // and spaces are rejected. An empty string passes, because all on it is
                        // true, and leaves the field blank without updating the parser. Any other
                        // accepted value goes to NMEAParser at once, before Save; e.g. typing "1"
                        // then "0" sends 1f and then 10f.
                        OutlinedTextField(
                            value = intervalInput,
                            onValueChange = { newValue ->
                                if (newValue.all { ch -> ch.isDigit() }) {
                                    intervalInput = newValue
                                    val newIntervalFloat =
                                        newValue.toFloatOrNull() ?: return@OutlinedTextField
                                    NMEAParser.setRecordingInterval(newIntervalFloat)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            label = {
                                Text(
                                    "측정 간격",
                                    color = MaterialTheme.colorScheme.primary
                                )
                            },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions.Default.copy(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = MaterialTheme.colorScheme.primary,
                                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                                focusedLabelColor = MaterialTheme.colorScheme.primary,
                                unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                cursorColor = MaterialTheme.colorScheme.primary,
                                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                                unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                            )
                        )
                    }
                }

                item { Spacer(modifier = Modifier.height(1.dp)) }

                item {
                    Text(
                        "수신기 설정 (Paired)",
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                // The dropdown is disabled while no bonded devices are loaded. The refresh button
                // next to it reloads them after checking BLUETOOTH_CONNECT.
                item {
                    // 페어링된 기기 선택 드롭다운
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ExposedDropdownMenuBox(
                            modifier = Modifier.weight(1f),
                            expanded = pairedDeviceMenuExpanded,
                            onExpandedChange = { pairedDeviceMenuExpanded = it }
                        ) {
                            // Shows the prompt text when nothing is selected or when the selected
                            // device reports a null name.
                            OutlinedTextField(
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth(),
                                value = selectedDevice?.name ?: "기기를 선택해주세요",
                                onValueChange = {}, // ReadOnly
                                label = { Text("페어링 된 기기") },
                                readOnly = true,
                                enabled = pairedDevices.isNotEmpty(),
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(
                                        expanded = pairedDeviceMenuExpanded
                                    )
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                                    focusedLabelColor = MaterialTheme.colorScheme.primary,
                                    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    cursorColor = MaterialTheme.colorScheme.primary,
                                    focusedTrailingIconColor = MaterialTheme.colorScheme.primary,
                                    unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                                )
                            )
                            ExposedDropdownMenu(
                                expanded = pairedDeviceMenuExpanded,
                                onDismissRequest = { pairedDeviceMenuExpanded = false }
                            ) {
                                // Each item shows both the name and the MAC address, so devices
                                // with the same name can be told apart.
                                pairedDevices.forEach { device ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                "${device.name} (${device.address})",
                                                color = MaterialTheme.colorScheme.onSurface
                                            )
                                        },
                                        onClick = {
                                            selectedDevice = device
                                            pairedDeviceMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        // Without BLUETOOTH_CONNECT on Android 12 and later, a press only requests
                        // the permission, and the user must press again after granting it.
                        Button(
                            onClick = {
                                if (hasBluetoothPermission(
                                        context,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                    )
                                ) {
                                    refreshPairedDevices()
                                } else {
                                    permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
                                }
                            },
                            modifier = Modifier.height(42.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary
                            ),
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) {
                            Text("갱신", fontSize = 20.sp)
                        }
                    }
                }

                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabled while isDiscovering is true, so a second discovery cannot be
                        // started from here. The label shows the searching state.
                        Button(
                            onClick = { startDiscovery() },
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.secondary,
                                contentColor = MaterialTheme.colorScheme.onSecondary
                            ),
                            enabled = !isDiscovering,
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) {
                            Text(
                                if (isDiscovering) "검색 중..." else "검색 시작",
                                fontSize = 20.sp
                            )
                        }

                        Spacer(modifier = Modifier.width(8.dp))

                        // Only cancels discovery and leaves isDiscovering unchanged here. The
                        // button stays enabled until the shared flag is cleared outside this
                        // composable.
                        Button(
                            onClick = { bluetoothAdapter?.cancelDiscovery() },
                            modifier = Modifier.height(42.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary
                            ),
                            enabled = isDiscovering,
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) {
                            Text("정지", fontSize = 20.sp)
                        }
                    }
                }

                // Deduplicates by MAC address and keeps the first entry for each device, so a
                // device reported more than once gets a single row.
                val filteredDiscoveredDevices = discoveredDevices
                    .distinctBy { it.address }

                items(filteredDiscoveredDevices) { device ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Devices found by discovery may have no name, and such devices show the
                        // placeholder.
                        Text(
                            text = "${device.name ?: "이름 없음"} (${device.address})",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 18.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Pairing is handed to the system Bluetooth settings screen rather than
                        // bonding here. A press does nothing when the device is already bonded or
                        // bonding, or when BLUETOOTH_CONNECT is missing. Unbonded devices get the
                        // primary colours, and other devices the secondary ones.
                        Button(
                            onClick = {
                                if (device.bondState == BluetoothDevice.BOND_NONE &&
                                    hasBluetoothPermission(
                                        context,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                    )
                                ) {
                                    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                                }
                            },
                            modifier = Modifier.height(36.dp),
                            contentPadding = PaddingValues(
                                horizontal = 16.dp,
                                vertical = 4.dp
                            ),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (device.bondState == BluetoothDevice.BOND_NONE)
                                    MaterialTheme.colorScheme.primary else
                                    MaterialTheme.colorScheme.secondary,
                                contentColor = if (device.bondState == BluetoothDevice.BOND_NONE)
                                    MaterialTheme.colorScheme.onPrimary else
                                    MaterialTheme.colorScheme.onSecondary
                            )
                        ) {
                            Text(
                                text = "페어링",
                                fontSize = 16.sp
                            )
                        }
                    }
                }

                item {
                    Text("NTRIP 설정", style = MaterialTheme.typography.titleMedium)
                }
                item {
                    Button(
                        onClick = { showServerListDialog = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("서버 목록에서 선택")
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The address is used as typed. Only isBlank is checked before use, so
                        // surrounding spaces stay in the value.
                        OutlinedTextField(
                            value = ntripServer,
                            onValueChange = { ntripServer = it },
                            modifier = Modifier.weight(2f),
                            label = { Text("서버 주소") },
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The numeric keyboard is only a hint and any text is still accepted.
                        // toIntOrNull checks the value only on fetch or connect.
                        OutlinedTextField(
                            value = ntripPort,
                            onValueChange = { ntripPort = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("포트") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions.Default.copy(
                                keyboardType = KeyboardType.Number
                            )
                        )
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = ntripUser,
                            onValueChange = { ntripUser = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("사용자") },
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        OutlinedTextField(
                            value = ntripPassword,
                            onValueChange = { ntripPassword = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("비밀번호") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation()
                        )
                    }
                }
                item {
                    // The mount point can be typed or picked. onExpandedChange opens the menu only
                    // after a fetch has returned entries, so a tap while the list is empty leaves
                    // it closed.
                    ExposedDropdownMenuBox(
                        expanded = mountPointMenuExpanded,
                        onExpandedChange = {
                            mountPointMenuExpanded = it && mountPoints.isNotEmpty()
                        }
                    ) {
                        OutlinedTextField(
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            value = ntripMountpoint,
                            onValueChange = { ntripMountpoint = it },
                            label = { Text("마운트포인트") },
                            singleLine = true,
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(
                                    expanded = mountPointMenuExpanded
                                )
                            }
                        )
                        ExposedDropdownMenu(
                            expanded = mountPointMenuExpanded,
                            onDismissRequest = { mountPointMenuExpanded = false }
                        ) {
                            mountPoints.forEach { mountPoint ->
                                DropdownMenuItem(
                                    text = { Text(mountPoint) },
                                    onClick = {
                                        ntripMountpoint = mountPoint
                                        mountPointMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
                item {
                    Button(
                        onClick = {
                            val port = ntripPort.toIntOrNull()
                            if (ntripServer.isBlank() || port == null) {
                                Toast.makeText(context, "서버 주소와 포트를 확인해주세요.", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                // Reached only with a non-blank server and an integer port; e.g.
                                // "2101" passes and "21a" shows the toast instead.
                                isFetchingMountPoints = true
                                // The callback's second String? argument is not read. The list
                                // that arrives replaces mountPoints, re-enables the button, and
                                // opens the menu when it is non-empty.
                                NtripClient.fetchMountPoints(
                                    ntripServer,
                                    port,
                                    ntripUser,
                                    ntripPassword
                                ) { result: List<String>, _: String? ->
                                    mountPoints = result
                                    isFetchingMountPoints = false
                                    mountPointMenuExpanded = result.isNotEmpty()
                                }
                            }
                        },
                        enabled = !isFetchingMountPoints,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (isFetchingMountPoints) "조회 중..." else "마운트포인트 조회")
                    }
                }
                // Checks in order: a selected receiver, then the server, an integer port and a
                // mount point. The user and password may be blank. On success, the NTRIP fields
                // and the receiver's address are saved before connecting, but EPSG and the
                // interval are not saved here.
                item {
                    Button(
                        onClick = {
                            val port = ntripPort.toIntOrNull()
                            if (selectedDevice == null) {
                                Toast.makeText(context, "수신기를 먼저 선택해주세요.", Toast.LENGTH_SHORT)
                                    .show()
                            } else if (ntripServer.isBlank() || port == null || ntripMountpoint.isBlank()) {
                                Toast.makeText(context, "NTRIP 서버 정보를 확인해주세요.", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                sharedPrefs.edit {
                                    putString("ntrip_server", ntripServer)
                                    putString("ntrip_port", ntripPort)
                                    putString("ntrip_user", ntripUser)
                                    putString("ntrip_password", ntripPassword)
                                    putString("ntrip_mountpoint", ntripMountpoint)
                                    // selectedDevice is non-null in this branch, so a real address
                                    // is stored.
                                    putString("last_bt_device_address", selectedDevice?.address)
                                }
                                // The !! follows the null check in the first branch of this same
                                // handler. The callbacks object is passed straight through from
                                // the caller.
                                ntripClient.connect(
                                    ntripServer,
                                    port,
                                    ntripUser,
                                    ntripPassword,
                                    ntripMountpoint,
                                    selectedDevice!!,
                                    ntripConnectionCallbacks
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("NTRIP 연결")
                    }
                }

                item {
                    Spacer(modifier = Modifier.height(4.dp))
                }
                item {
                    Text("데이터 수신 로그", style = MaterialTheme.typography.titleMedium)
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "배터리 최적화에서 '제한 없음' 선택",
                            fontSize = 15.sp,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Opens the system prompt that exempts this app from battery optimisation.
                        // The colour and the yes/no label follow isIgnoringBatteryOptimizations,
                        // which the ON_RESUME observer reads again when the user returns.
                        Button(
                            onClick = {
                                val intent =
                                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                intent.data = "package:${context.packageName}".toUri()
                                context.startActivity(intent)
                            },
                            modifier = Modifier.height(buttonHeight),
                            contentPadding = PaddingValues(
                                horizontal = 16.dp,
                                vertical = 4.dp
                            ),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isIgnoringBatteryOptimizations) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
                                contentColor = if (isIgnoringBatteryOptimizations) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onPrimary
                            )
                        ) {
                            Text(
                                if (isIgnoringBatteryOptimizations) "예" else "아니오",
                                fontSize = 16.sp
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Lists fixed preset casters. Tapping one passes its host, port, user, password and mount point to
 * onServerSelected, and the caller has to close this dialog. The confirm button is empty, so the
 * only other way out is onDismissRequest.
 */
@Composable
fun NtripServerSelectionDialog(
    onDismissRequest: () -> Unit,
    onServerSelected: (String, String, String, String, String) -> Unit
) {
    // Rebuilt on each recomposition. Ports are strings to match the text fields they fill.
    val servers = listOf(
        NtripServerInfo("RTS1", "rts1.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM23"),
        NtripServerInfo("RTS2", "rts2.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM32"),
        NtripServerInfo("RTS3", "rts3.ngii.go.kr", "2101", "", "ngii", "GVRS"),
        NtripServerInfo("MYGPS", "kr.icecors.com", "8686", "user1", "YOUR_NTRIP_PASSWORD", "Mountpoint")
    )

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {},
        title = { Text("NTRIP 서버 선택") },
        text = {
            LazyColumn {
                // The padding comes after clickable, so the tap area includes the vertical
                // padding.
                items(servers) { server ->
                    Text(
                        text = "${server.name} (${server.host}:${server.port})",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The display name is not passed on; only the five connection
                                // values reach the caller.
                                onServerSelected(
                                    server.host,
                                    server.port,
                                    server.user,
                                    server.password,
                                    server.mountpoint
                                )
                            }
                            .padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    )
}

/** A preset NTRIP caster of NtripServerSelectionDialog. */
data class NtripServerInfo(
    val name: String,
    val host: String,
    val port: String,
    val user: String,
    val password: String,
    val mountpoint: String
)

/** The height of the battery-optimisation button, the same as the dialog's other buttons. */
val buttonHeight = 42.dp
