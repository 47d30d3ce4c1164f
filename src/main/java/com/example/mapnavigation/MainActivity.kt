/*
 * Builds the app's single Compose screen. The activity creates the mapsforge graphic factory, asks
 * for location permission and hosts MainScreen, passing it one NtripClient that it disconnects on
 * destroy. MainScreen holds the screen state in MutableState objects, some seeded from
 * SharedPreferences. It hands those same objects to callbacks, dialogs and MainScreenContent, so
 * every side reads and writes one shared value. Positions come from NMEA data delivered through
 * the NTRIP callbacks, and from fused-location updates handled by LocationUpdateCallback. Tracks
 * and POIs are restored from JSON on first composition and written back on each ON_STOP, while
 * file import and export run through document launchers on the IO dispatcher.
 */
package com.example.mapnavigation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Hosts MainScreen and owns the NtripClient for the activity's whole life, so the connection is
 * tied to the activity rather than to any one composition.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created with the activity and handed to MainScreen, which passes it on to the reconnect
     * call, the settings dialog and the map content.
     */
    private val ntripClient = NtripClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mapsforge needs its graphic factory before any MapView is made
        AndroidGraphicFactory.createInstance(application)
        // MainScreen's fused-location request needs the location permission
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when fine location is not yet granted. setContent below
            // runs right away, without waiting for the user's answer.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
        }
        setContent { MainScreen(ntripClient) }
    }

    override fun onDestroy() {
        // Disconnect runs before super.onDestroy so the client is shut down while the activity is
        // still fully alive.
        ntripClient.disconnect()
        super.onDestroy()
    }
}

// 데이터 직렬화를 위한 래퍼 클래스
private data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val bearing: Float
)

/**
 * Gson-friendly mirror of PoiPoint. It stores the name with a SerializableLocation instead of a
 * Location, so the list can be written and read as plain JSON.
 */
private data class SerializablePoiPoint(
    val name: String,
    val location: SerializableLocation
)

/**
 * Each piece of state is kept both as a State object and as a delegated var. The var is for
 * reading and writing here. The State object is passed to callbacks and helper functions so they
 * work on the same value instead of on a copy.
 */
@Composable
fun MainScreen(ntripClient: NtripClient) {
    val context = LocalContext.current
    val activity = LocalContext.current as? ComponentActivity
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    
    /**
     * One preferences file holds the URIs, the recording interval, the EPSG code and the JSON for
     * tracks and POIs.
     */
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    val gson = remember { Gson() }

    val mapUriState = remember { mutableStateOf(getUri(sharedPrefs, context, "map_uri")) }
    var mapUri by mapUriState
    val themeUriState = remember { mutableStateOf(getUri(sharedPrefs, context, "theme_uri")) }
    var themeUri by themeUriState
    val currentLocationState = remember { mutableStateOf<Location?>(null) }
    var currentLocation by currentLocationState
    /**
     * This counter is only ever incremented here, by the 30-second loop further down. Its value is
     * handed to the map content.
     */
    val centerOnGpsTriggerState = remember { mutableStateOf(0) }
    var centerOnGpsTrigger by centerOnGpsTriggerState
    val isRecordingState = remember { mutableStateOf(false) }
    var isRecording by isRecordingState
    val previousTrackState = remember { mutableStateOf<List<Location>>(emptyList()) }
    var previousTrack by previousTrackState
    val recordingTrackState = remember { mutableStateOf<List<Location>>(emptyList()) }
    var recordingTrack by recordingTrackState
    val poiListState = remember { mutableStateOf<List<PoiPoint>>(emptyList()) }
    var poiList by poiListState
    /**
     * The value is in seconds. The recording check multiplies it by 1000 and compares it with
     * millisecond timestamps, so the default of 5.0 means at most one stored point per 5000 ms.
     */
    val recordingIntervalState = remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f)) }
    var recordingInterval by recordingIntervalState
    val lastKnownBearingState = remember { mutableStateOf(0.0f) }
    var lastKnownBearing by lastKnownBearingState
    val phoneBearingState = remember { mutableStateOf(0.0f) }
    var phoneBearing by phoneBearingState
    val destinationState = remember { mutableStateOf<PoiPoint?>(null) }
    var destination by destinationState
    /**
     * The elvis fallback repeats the default because getString is typed as nullable even when a
     * default is given.
     */
    val epsgCodeState = remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    var epsgCode by epsgCodeState

    // 앱 시작 시 이전 상태 복원
    LaunchedEffect(Unit) {
        // Both restores share one try. A parse error in either JSON string drops into the catch,
        // which removes both saved keys so the next start does not fail the same way.
        try {
            sharedPrefs.getString("tracks", null)?.let { tracksJson ->
                val type = object : TypeToken<List<SerializableLocation>>() {}.type
                val restoredTracks: List<SerializableLocation> = gson.fromJson(tracksJson, type)
                // Each point is rebuilt as a Location with provider "restored". Only the six
                // stored fields come back, and any other Location data is not kept.
                previousTrack = restoredTracks.map { 
                    Location("restored").apply {
                        latitude = it.latitude
                        longitude = it.longitude
                        altitude = it.altitude
                        time = it.time
                        accuracy = it.accuracy
                        bearing = it.bearing
                    }
                }
            }
            
            sharedPrefs.getString("pois", null)?.let { poisJson ->
                val type = object : TypeToken<List<SerializablePoiPoint>>() {}.type
                val restoredPoiPoints: List<SerializablePoiPoint> = gson.fromJson(poisJson, type)
                // POIs are rebuilt the same way, then wrapped back into PoiPoint with their saved
                // name.
                poiList = restoredPoiPoints.map {
                    val loc = Location("restored").apply {
                        latitude = it.location.latitude
                        longitude = it.location.longitude
                        altitude = it.location.altitude
                        time = it.location.time
                        accuracy = it.location.accuracy
                        bearing = it.location.bearing
                    }
                    PoiPoint(loc, it.name)
                }
            }
        } catch (e: Exception) {
            // After the toast, both keys are removed. State already assigned before the exception
            // stays in memory, but the next ON_STOP writes whatever is in memory back out.
            Toast.makeText(context, "데이터 복원 오류", Toast.LENGTH_SHORT).show()
            // 오류 발생 시 저장된 데이터 초기화
            sharedPrefs.edit()
                .remove("tracks")
                .remove("pois")
                .apply()
        }
    }

    // 앱이 중지될 때 경로와 POI 저장
    DisposableEffect(lifecycleOwner) {
        // The observer reads the delegated vars when the event fires, so it saves the current
        // track and POI state even though the effect is keyed only on lifecycleOwner.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // The in-progress track is merged into the saved list. After a restart, the whole
                // saved list comes back as previousTrack, and recordingTrack starts empty.
                val allTracks = previousTrack + recordingTrack
                val serializableTracks = allTracks.map {
                    SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing)
                }
                val trackJson = gson.toJson(serializableTracks)
                sharedPrefs.edit().putString("tracks", trackJson).apply()

                val serializablePois = poiList.map {
                    SerializablePoiPoint(
                        it.name,
                        SerializableLocation(
                            it.location.latitude,
                            it.location.longitude,
                            it.location.altitude,
                            it.location.time,
                            it.location.accuracy,
                            it.location.bearing
                        )
                    )
                }
                val poiJson = gson.toJson(serializablePois)
                sharedPrefs.edit().putString("pois", poiJson).apply()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops an old observer from saving after a new
        // lifecycleOwner takes over.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /**
     * Each dialog is shown while its flag is true. Most flags are passed as State so
     * MainScreenContent can open them.
     */
    var showExitDialog by remember { mutableStateOf(false) }
    val showSaveDialogState = remember { mutableStateOf(false) }
    var showSaveDialog by showSaveDialogState
    val showStopRecordingDialogState = remember { mutableStateOf(false) }
    var showStopRecordingDialog by showStopRecordingDialogState
    val showAddPoiDialogState = remember { mutableStateOf(false) }
    var showAddPoiDialog by showAddPoiDialogState
    val showSettingsDialogState = remember { mutableStateOf(false) }
    var showSettingsDialog by showSettingsDialogState
    val showAboutDialogState = remember { mutableStateOf(false) }
    var showAboutDialog by showAboutDialogState
    val showDeleteConfirmDialogState = remember { mutableStateOf(false) }
    var showDeleteConfirmDialog by showDeleteConfirmDialogState
    val poiLocationToAddState = remember { mutableStateOf<Location?>(null) }
    var poiLocationToAdd by poiLocationToAddState
    val showMenuState = remember { mutableStateOf(false) }
    var showMenu by showMenuState
    val showAltitudeProfileDialogState = remember { mutableStateOf(false) }
    var showAltitudeProfileDialog by showAltitudeProfileDialogState
    val showPoiSelectionDialogState = remember { mutableStateOf(false) }
    var showPoiSelectionDialog by showPoiSelectionDialogState
    var showSavePoiFormatDialog by remember { mutableStateOf(false) }
    val showNtripDataDialogState = remember { mutableStateOf(false) }
    var showNtripDataDialog by showNtripDataDialogState

    // ############# NTRIP Client 상태를 저장하기 위한 변수 #############
    val ntripStatusState = remember { mutableStateOf("NTRIP 비활성") }
    var ntripStatus by ntripStatusState
    val isNtripConnectedState = remember { mutableStateOf(false) }
    var isNtripConnected by isNtripConnectedState
    val showBluetoothDialogState = remember { mutableStateOf(true) }
    var showBluetoothDialog by showBluetoothDialogState
    /**
     * A plain map, not Compose state. Writes to it do not trigger recomposition. It only carries
     * the latest GST standard deviations from the raw-sentence lambda to the NMEA lambda.
     */
    val gngstData = remember { mutableMapOf<String, Float>() }

    /**
     * Both players are created once and kept across recompositions. They are started only from the
     * callbacks below.
     */
    val rtkFixPlayer = remember { MediaPlayer.create(context, R.raw.rtkfix) }
    val disconnectedPlayer = remember { MediaPlayer.create(context, R.raw.disconnected) }
    /**
     * A one-shot flag. The fix sound plays the first time the fix quality description matches, and
     * this file never resets it.
     */
    var rtkFixPlayed by remember { mutableStateOf(false) }
    val lastRecordingTimeState = remember { mutableStateOf(0L) }
    var lastRecordingTime by lastRecordingTimeState

    // Debug message flow state variables
    var lastGngga by remember { mutableStateOf("전송된 GNGGA 없음") }
    var lastRtcm by remember { mutableStateOf("수신된 RTCM 없음") }

    /**
     * The callbacks object is rebuilt whenever one of the four keys changes. The lambdas write
     * through the delegated vars, so any rebuilt instance updates the same state objects.
     */
    val ntripConnectionCallbacks = remember(context, isRecording, recordingInterval, lastRecordingTime) {
        // There are seven lambdas. The first marks the client connected and hides the Bluetooth
        // dialog. The next two mark it disconnected or in error and show the dialog again, with a
        // sound on disconnect. Then come a status setter, an NMEA fix handler, a raw-sentence
        // handler and a handler that receives an RTCM byte count.
        ConnectionCallbacks(
            { ntripStatus = "NTRIP 연결됨"; isNtripConnected = true; showBluetoothDialog = false },
            { isNtripConnected = false; if (!disconnectedPlayer.isPlaying) disconnectedPlayer.start(); showBluetoothDialog = true },
            { error -> ntripStatus = "NTRIP 오류: $error"; isNtripConnected = false; showBluetoothDialog = true },
            { status -> ntripStatus = status },
            { nmeaData ->
                val lat = nmeaData.latitude
                val lon = nmeaData.longitude
                // A fix is dropped only when a coordinate is missing or both coordinates are
                // exactly zero. A point with latitude 0.0 and longitude 5.0 still passes.
                if (lat != null && lon != null && (lat != 0.0 || lon != 0.0)) {
                    val latStdDev = gngstData["latStdDev"]
                    val lonStdDev = gngstData["lonStdDev"]
                    // GST 표준편차가 있으면 사용하고, 없으면 HDOP으로 대체
                    val accuracy = if (latStdDev != null && lonStdDev != null && latStdDev > 0.0f && lonStdDev > 0.0f) {
                        sqrt(latStdDev.pow(2) + lonStdDev.pow(2))
                    } else {
                        nmeaData.hdop?.toFloat() ?: 999.0f
                    }
                    // A fix over 30 is not used for position or recording. Only the status text
                    // changes, showing the value to two decimals, for example "31.25".
                    if (accuracy > 30.0f) {
                        ntripStatus = "오차범위 초과: ${String.format(Locale.US, "%.2f", accuracy)}m"
                    } else {
                        val newLocation = Location("NMEA").apply {
                            latitude = lat
                            longitude = lon
                            altitude = nmeaData.altitude ?: 0.0
                            this.accuracy = accuracy
                            time = System.currentTimeMillis()
                            // No heading is taken from this NMEA data, so the last bearing stored
                            // in lastKnownBearing is reused.
                            bearing = lastKnownBearing
                        }
                        currentLocation = newLocation
                        if (isRecording) {
                            val currentTime = System.currentTimeMillis()
                            // The first point is always taken. After that, with an interval of
                            // 5.0, a fix 4200 ms after the last stored one is skipped, and a fix
                            // 5000 ms after it is appended and resets lastRecordingTime.
                            if (recordingTrack.isEmpty() || (currentTime - lastRecordingTime) >= recordingInterval * 1000) {
                                recordingTrack = recordingTrack + newLocation
                                lastRecordingTime = currentTime
                            }
                        }
                        // The status shows the fix quality description and the satellite count,
                        // and it replaces any earlier error text.
                        val quality = NtripClient.getFixQualityDescription(nmeaData.fixQuality)
                        ntripStatus = "RTK: $quality (${nmeaData.satellites} 위성)"
                        // The fix sound is keyed on the exact description string returned by
                        // getFixQualityDescription. If that text changes, the sound stops playing.
                        if (quality == "RTK고정(FIX)" && !rtkFixPlayed) {
                            if (!rtkFixPlayer.isPlaying) {
                                rtkFixPlayer.start()
                            }
                            rtkFixPlayed = true
                        }
                    }
                }
            },
            {
                // Either talker prefix is accepted. The last GGA sentence is kept only for
                // NtripDataDialog.
                if (it.startsWith("\$GPGGA") || it.startsWith("\$GNGGA")) {
                    lastGngga = it.trim()
                }
                if (it.startsWith("\$GNGST") || it.startsWith("\$GPGST")) {
                    // The checksum after '*' is dropped before splitting. In a GST sentence, index
                    // 6 is the latitude error and index 7 the longitude error, so size 8 is the
                    // minimum that has both. A field that cannot be parsed becomes 0, which fails
                    // the positive check and falls back to HDOP.
                    val parts = it.split("*")[0].split(",")
                    if (parts.size >= 8) {
                        gngstData["latStdDev"] = parts[6].toFloatOrNull() ?: 0.0f
                        gngstData["lonStdDev"] = parts[7].toFloatOrNull() ?: 0.0f
                    }
                }
            },
            { _, length -> val currentTime = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()); lastRtcm = "$currentTime: $length bytes 수신" }
        )
    }

    /**
     * Back does not finish the activity directly. It opens the exit dialog, whose confirm button
     * calls finish.
     */
    BackHandler {
        showExitDialog = true
    }

    LaunchedEffect(Unit) {
        // Runs once with the callbacks object as it was at first composition. The state object
        // lets reconnect control the Bluetooth dialog flag.
        reconnect(sharedPrefs, context, ntripConnectionCallbacks, ntripClient, showBluetoothDialogState)
    }

    LaunchedEffect(Unit) {
        // The loop ends only when the composition leaves and the coroutine is cancelled at delay.
        while (true) {
            delay(30000)
            centerOnGpsTrigger++
        }
    }

    DisposableEffect(context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // getOrientation returns azimuth in radians from -π to π. Adding 360 and taking
                // the remainder maps degrees into 0 to 360. For example, -90 becomes 270, and 45
                // stays 45.
                phoneBearing = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // SENSOR_DELAY_UI limits how often phoneBearing is rewritten, and with it how often the
        // screen recomposes.
        sensorManager.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        onDispose { sensorManager.unregisterListener(listener) }
    }

    val locationUpdateCallback = remember {
        // The callback receives State objects rather than values, so the updates it makes land in
        // the same state that this screen and the NMEA path use.
        LocationUpdateCallback(lastKnownBearingState, isNtripConnectedState, currentLocationState, isRecordingState, recordingTrackState, lastRecordingTimeState, recordingIntervalState)
    }
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }

    DisposableEffect(Unit) {
        // High-accuracy updates are requested about once per 1000 ms.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
        // Delivery on the main looper means the callback's state writes happen on the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationUpdateCallback, Looper.getMainLooper())
        onDispose { fusedLocationClient.removeLocationUpdates(locationUpdateCallback) }
    }

    val mapLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { result ->
        result?.let {
            // The persistable read grant lets the saved map URI be opened again after a restart,
            // when getUri reads it back from preferences.
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sharedPrefs.edit().putString("map_uri", it.toString()).apply()
            mapUri = it
        }
    }

    val themeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { result ->
        result?.let {
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sharedPrefs.edit().putString("theme_uri", it.toString()).apply()
            themeUri = it
        }
    }

    /**
     * The merged track is read when the file picker returns, not when the save dialog was opened.
     * Writing runs on the IO dispatcher.
     */
    val exportTrackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) { writeTrack(context, it, previousTrack + recordingTrack) } }
    }

    val savePoiGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) { savePoiGpx(context, it, poiListState) } }
    }

    val savePoiCsvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) { savePoiCsv(context, it, poiListState, epsgCodeState) } }
    }

    /**
     * One chosen file is read twice, once for a track and once for POIs. Each result replaces the
     * matching list rather than adding to it.
     */
    val loadGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) {
            readTrack(context, it) { track -> previousTrack = track }
            readPois(context, it) { pois -> poiList = pois }
        } }
    }

    // ### 다이얼로그 표시 ###
    if (showExitDialog) {
        // Confirming calls finish. The activity then goes through ON_STOP, which saves tracks and
        // POIs.
        AlertDialog(onDismissRequest = { showExitDialog = false }, confirmButton = { Button(onClick = { activity?.finish() }) { Text("종료") } }, dismissButton = { Button(onClick = { showExitDialog = false }) { Text("취소") } }, title = { Text("앱 종료") }, text = { Text("정말로 앱을 종료하시겠습니까?") })
    }
    if (showStopRecordingDialog) {
        // Stopping appends the in-progress points to previousTrack before clearing recordingTrack,
        // so no recorded point is lost from the saved list.
        AlertDialog(onDismissRequest = { showStopRecordingDialog = false }, confirmButton = { Button(onClick = { isRecording = false; previousTrack += recordingTrack; recordingTrack = emptyList(); showStopRecordingDialog = false }) { Text("기록 중지") } }, dismissButton = { Button(onClick = { showStopRecordingDialog = false }) { Text("취소") } }, title = { Text("기록 중지") }, text = { Text("경로 기록을 중지하시겠습니까?") })
    }
    if (showSaveDialog) {
        // Track export is enabled only when the merged track has points. The file name is a
        // yyyyMMdd_HHmmss timestamp followed by "_T.gpx".
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            confirmButton = { Button(onClick = { showSaveDialog = false; exportTrackLauncher.launch(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_T.gpx") }, enabled = (previousTrack + recordingTrack).isNotEmpty()) { Text("경로 저장") } },
            dismissButton = { Button(onClick = { 
                showSaveDialog = false
                showSavePoiFormatDialog = true
            }, enabled = poiList.isNotEmpty()) { Text("POI 저장") } },
            title = { Text("데이터 저장") },
            text = { Text("현재 GPS 경로 또는 저장된 POI를 저장할 수 있습니다.") }
        )
    }

    /**
     * Both choices use the same timestamp pattern with a "_P" suffix. The CSV path also receives
     * the EPSG code state.
     */
    if (showSavePoiFormatDialog) {
        AlertDialog(
            onDismissRequest = { showSavePoiFormatDialog = false },
            confirmButton = { Button(onClick = { showSavePoiFormatDialog = false; savePoiGpxLauncher.launch(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_P.gpx") }) { Text("GPX(WGS84)로 저장") } },
            dismissButton = { Button(onClick = { showSavePoiFormatDialog = false; savePoiCsvLauncher.launch(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_P.csv") }) { Text("CSV로 저장") } },
            title = { Text("POI 저장 형식 선택") },
            text = { Text("POI를 저장할 형식을 선택하세요.") }
        )
    }

    /**
     * Clearing memory and preferences together keeps a later ON_STOP from writing the old data
     * back, since it would save the now-empty lists.
     */
    if (showDeleteConfirmDialog) {
        AlertDialog(onDismissRequest = { showDeleteConfirmDialog = false },
            confirmButton = {
                Button(onClick = {
                    previousTrack = emptyList()
                    recordingTrack = emptyList()
                    poiList = emptyList()
                    // SharedPreferences에서도 삭제
                    sharedPrefs.edit()
                        .remove("tracks")
                        .remove("pois")
                        .apply()
                    showDeleteConfirmDialog = false
                }) { Text("삭제") }
            },
            dismissButton = { Button(onClick = { showDeleteConfirmDialog = false }) { Text("취소") } },
            title = { Text("기록 삭제") },
            text = { Text("모든 경로와 POI를 삭제하시겠습니까?") })
    }
    /**
     * Both flags must hold. The null check in the condition is what lets the !! that follows pass.
     */
    if (showAddPoiDialog && poiLocationToAdd != null) {
        // A new POI is appended to the list and saved with everything else on the next ON_STOP.
        AddPoiDialog(poiLocationToAdd!!, epsgCode, { showAddPoiDialog = false }, { newPoi -> poiList = poiList + newPoi })
    }
    if (showSettingsDialog) {
        // Only the in-memory interval is updated here. The NMEA path reads the new value the next
        // time it runs.
        SettingsDialog(ntripClient, ntripConnectionCallbacks, { showSettingsDialog = false }, { interval -> recordingInterval = interval })
    }
    if (showAboutDialog) {
        AboutDialog { showAboutDialog = false }
    }

    if (showAltitudeProfileDialog) {
        AltitudeProfileDialog(previousTrack + recordingTrack) {
            showAltitudeProfileDialog = false
        }
    }

    /**
     * The three lambdas handle selection, clearing and dismissal. Selecting sets destination,
     * clearing sets it to null, and all three close the dialog.
     */
    if (showPoiSelectionDialog) {
        PoiSelectionDialog(
            poiList,
            currentLocation,
            { poi ->
                destination = poi
                showPoiSelectionDialog = false
            },
            {
                destination = null
                showPoiSelectionDialog = false
            },
            { showPoiSelectionDialog = false }
        )
    }

    /**
     * The two strings are the latest texts kept by the raw-sentence and RTCM lambdas.
     */
    if (showNtripDataDialog) {
        NtripDataDialog(
            lastGngga = lastGngga,
            lastRtcm = lastRtcm,
            onDismissRequest = { showNtripDataDialog = false }
        )
    }

    // ### 메인 UI ###
    Scaffold { paddingValues ->
        // 메인 지도 UI
        MainScreenContent(
            mapUriState, themeUriState, currentLocationState, centerOnGpsTriggerState, previousTrackState, recordingTrackState,
            poiListState, destinationState, phoneBearingState, lastKnownBearingState, showBluetoothDialogState, activity!!,
            sharedPrefs, context, ntripClient, ntripConnectionCallbacks, showSettingsDialogState, showNtripDataDialogState,
            isNtripConnectedState, epsgCodeState, ntripStatusState, showMenuState, poiLocationToAddState, showAddPoiDialogState,
            isRecordingState, showStopRecordingDialogState, lastRecordingTimeState, showAboutDialogState,
            showAltitudeProfileDialogState, showPoiSelectionDialogState, loadGpxLauncher, mapLauncher, themeLauncher,
            showSaveDialogState, showDeleteConfirmDialogState
        )(paddingValues)
    }
}

/**
 * Shows the last GGA sentence and the last RTCM summary, stacked and left-aligned, with a single
 * close button.
 */
@Composable
fun NtripDataDialog(
    lastGngga: String,
    lastRtcm: String,
    onDismissRequest: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) { Text("닫기") }
        },
        title = { Text("NTRIP 데이터") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                Text(lastGngga)
                // The 16 dp gap separates the GGA block from the RTCM block.
                Spacer(modifier = Modifier.height(16.dp))
                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                Text(lastRtcm)
            }
        }
    )
}
