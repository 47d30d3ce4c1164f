package com.example.mapnavigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.view.Choreographer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import java.lang.reflect.Proxy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Play services is absent under Robolectric: this shadow hands MainScreen a fused-location client
 * that keeps the callback it is given, so a test can deliver the phone's fixes through it.
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        var callback: LocationCallback? = null

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                when (method.name) {
                    "requestLocationUpdates" -> callback = args.firstNotNullOf { it as? LocationCallback }
                    "removeLocationUpdates" -> callback = null
                }
                Tasks.forResult<Void>(null)
            } as FusedLocationProviderClient
    }
}

object TestApp {
    val prefs: SharedPreferences
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * As Compose's own test rule does: infinite animations (a popup's position polling) end at once.
     * Each window's recomposer runs on the main looper with this test's Choreographer, not on
     * Compose's process-wide UI dispatcher, whose Choreographer belongs to the first test.
     */
    private object NoInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite animations in tests")
    }

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun start(): ActivityController<MainActivity> {
        WindowRecomposerPolicy.setFactory {
            it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()) + NoInfiniteAnimations)
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        started.add(controller)
        Screen.idle()
        return controller
    }

    /**
     * Ends every activity a test started and lets the main looper finish its work, so that no
     * Compose dispatch is left queued when Robolectric clears the looper for the next test.
     */
    fun finish() {
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started.clear()
        Screen.idle(500)
    }

    fun fix(latitude: Double, longitude: Double, altitude: Double = 40.0, accuracy: Float = 3f) = Location("fused").apply {
        this.latitude = latitude
        this.longitude = longitude
        this.altitude = altitude
        this.accuracy = accuracy
        time = System.currentTimeMillis()
    }

    private fun json(location: Location) = mapOf(
        "latitude" to location.latitude, "longitude" to location.longitude, "altitude" to location.altitude,
        "time" to location.time, "accuracy" to location.accuracy, "bearing" to location.bearing
    )

    /** Stores a track and POIs where MainScreen keeps them between runs. */
    fun store(track: List<Location>, pois: List<PoiPoint> = emptyList()) {
        prefs.edit()
            .putString("tracks", Gson().toJson(track.map { json(it) }))
            .putString("pois", Gson().toJson(pois.map { mapOf("name" to it.name, "location" to json(it.location)) }))
            .commit()
    }

    /** Answers the document picker that the last click opened with uri, as the system would. */
    fun answerPicker(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        Screen.idle()
    }

    /** A fix from the phone's fused location, as Play services would deliver it. */
    fun deliver(location: Location) {
        ShadowLocationServices.callback!!.onLocationResult(LocationResult.create(listOf(location)))
        Screen.idle()
    }
}
