/*
 * Prints the result of one full compatibility check instead of asserting on it. It gives
 * Robolectric a single LIMITED rear camera with ISO and exposure-time ranges and a 1920×1080 YUV
 * output, then takes the activity class from the launch intent and taps Start. It then polls until
 * the results layout becomes visible. The printout is the hardware-level line, then one pass or
 * fail line for each feature row, then the verdict text, then whichever of the advice, install and
 * download texts are visible, each in brackets.
 */
package com.zensatra.compatibility_test

import android.app.Activity
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Starts the app under Robolectric, its host here, as a phone would: one stand-in camera in
 * Robolectric's camera service, the manifest's launcher activity, a tap on Start, then the results
 * screen printed. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        // The characteristics carry only the keys set below, so the app sees a camera with no
        // focus-distance, white-balance or high-speed entries.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(camera).set(LENS_FACING, LENS_FACING_BACK)
        shadowOf(camera).set(SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 1600))
        shadowOf(camera).set(SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(10_000L, 500_000_000L))
        shadowOf(camera).set(
            SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(1920, 1080)).addOutputSize(Size(1920, 1080)).build()
        )
        // The camera is registered as id "0" before the activity is built, so the app finds it
        // when Start is tapped.
        shadowOf(application.getSystemService(CameraManager::class.java)!!).addCamera("0", camera)

        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        activity.findViewById<View>(R.id.start_button)!!.performClick()
        val results = activity.findViewById<View>(R.id.result_layout)!!
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass sleeps and then idles the paused main looper, so work posted back to the main
        // thread gets to run; the check turns a hang into a failure after 10 s instead of spinning
        // forever.
        while (results.visibility != View.VISIBLE) {
            check(System.currentTimeMillis() < deadline) { "no results after 10 s" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun text(id: Int) = activity.findViewById<TextView>(id)!!
        println(text(R.id.hardware_level).text)
        for (id in listOf(
            R.id.manual_focus, R.id.manual_white_balance, R.id.manual_iso, R.id.manual_time_exposure, R.id.raw,
            R.id.microvideos, R.id.video_stabilization, R.id.slow_motion, R.id.fast_motion, R.id.photobooth
        )) {
            // compoundDrawables[0] is the row's left drawable; a row prints pass only when that
            // drawable was inflated from the check-circle resource, and any other icon prints
            // fail.
            val icon = shadowOf(text(id).compoundDrawables[0]).createdFromResId
            println("  ${if (icon == R.drawable.ic_check_circle_black_24dp) "pass" else "fail"}  ${text(id).text}")
        }
        println(text(R.id.result_text).text)
        for (id in listOf(R.id.advice_text, R.id.install_text, R.id.download_button)) {
            // Only the texts left visible for this verdict are printed.
            if (text(id).visibility == View.VISIBLE) println("[${text(id).text}]")
        }
    }
}
