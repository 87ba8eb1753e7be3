/*
 * Drives MainActivity and the application under Robolectric. It covers the app's dependency
 * container and crash reporting, the launcher entry, and the result screen for several camera
 * setups. It also covers the download button's choice between store app and web page, back
 * navigation, and the activity-level container. The check helper registers camera 0, taps Start,
 * asserts the in-progress state, then polls until the result layout shows. Rows pass or fail by
 * the icon resource on their left drawable; screen states are read from view visibility.
 */
package com.zensatra.compatibility_test

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * These are the ten feature rows of the result screen; each is a TextView whose left compound
     * drawable marks pass or fail.
     */
    private val rows = intArrayOf(
        R.id.manual_focus, R.id.manual_white_balance, R.id.manual_iso, R.id.manual_time_exposure, R.id.raw,
        R.id.microvideos, R.id.video_stabilization, R.id.slow_motion, R.id.fast_motion, R.id.photobooth
    )

    /**
     * setup() takes the activity through create, start, resume and visible, so its views can be
     * queried right away.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Taps Start on a phone with the given camera and waits until the results show. */
    private fun check(camera: Map<Key<*>, Any>): MainActivity {
        addCamera("0", camera)
        val activity = launch()
        activity.findViewById<View>(R.id.start_button)!!.performClick()
        // These are asserted before any idling, so they check the state the click sets
        // synchronously.
        assertTrue(activity.shown(R.id.progress))
        assertFalse(activity.shown(R.id.start_button))
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeping gives work off the main looper time to progress, and idle() runs what it posted
        // to the paused main looper; the deadline turns a hang into a failure after 10 s.
        while (!activity.shown(R.id.result_layout)) {
            assertTrue("no results after 10 s", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The results replace the main layout rather than showing over it.
        assertFalse(activity.shown(R.id.main_layout))
        return activity
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * This is true only when the drawable was inflated from the check-circle resource; any other
     * icon counts as fail.
     */
    private fun Activity.passed(id: Int) =
        shadowOf(findViewById<TextView>(id)!!.compoundDrawables[0]).createdFromResId == R.drawable.ic_check_circle_black_24dp

    /**
     * Builds a camera with JPEG and PRIVATE output at 1920×1080 only: no manual-control keys, no
     * RAW output and no high-speed configurations.
     */
    private fun limitedCamera(level: Int) = mapOf(
        INFO_SUPPORTED_HARDWARE_LEVEL to level,
        SCALER_STREAM_CONFIGURATION_MAP to streamMap(listOf(BLOB to Size(1920, 1080), ImageFormat.PRIVATE to Size(1920, 1080)))
    )

    @Test
    fun appBuildsItsContainerAndStartsCrashReporting() {
        val application = RuntimeEnvironment.getApplication()
        assertSame(application, app)
        // Context and CameraManager resolve to the very objects the platform hands out, and two
        // lookups of CameraCapabilitiesHelper return one instance.
        assertSame(application, app.kodein.direct.instance<Context>())
        assertSame(application.getSystemService(CameraManager::class.java), app.kodein.direct.instance<CameraManager>())
        assertSame(app.kodein.direct.instance<CameraCapabilitiesHelper>(), app.kodein.direct.instance<CameraCapabilitiesHelper>())
        // The loop waits up to 5 s in case Fabric.with is called later or from another thread;
        // kits is volatile, so such a write is seen here. After the wait, exactly one kit must be
        // present.
        val deadline = System.currentTimeMillis() + 5_000
        while (Fabric.kits.none { it is Crashlytics } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(Fabric.kits.single() is Crashlytics)
    }

    @Test
    fun launcherOpensTheMainScreen() {
        val application = RuntimeEnvironment.getApplication()
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(activity.shown(R.id.main_layout) && activity.shown(R.id.start_button))
        assertFalse(activity.shown(R.id.result_layout) || activity.shown(R.id.progress))
    }

    @Test
    fun fullyCompatiblePhonePassesEveryRow() {
        val activity = check(fullFeatures())
        // fullFeatures defaults to the FULL level, so the label reads Full and every row passes.
        assertEquals("API 2 Hardware Level: Full", activity.text(R.id.hardware_level))
        rows.forEach { assertTrue(activity.passed(it)) }
        assertTrue(activity.text(R.id.result_text).startsWith("Your device is fully compatible"))
        assertTrue(activity.shown(R.id.download_button) && activity.shown(R.id.advice_text) && activity.shown(R.id.start_button))
        assertFalse(activity.shown(R.id.progress))
    }

    @Test
    fun fullHardwareWithAFeatureMissing() {
        // Removing only the white-balance modes fails that single row; manual focus still passes,
        // and the verdict switches to the partial-support text.
        val activity = check(fullFeatures().apply { remove(CONTROL_AWB_AVAILABLE_MODES) })
        assertFalse(activity.passed(R.id.manual_white_balance))
        assertTrue(activity.passed(R.id.manual_focus))
        assertTrue(activity.text(R.id.result_text).startsWith("Your device doesn't support some of the features"))
        assertTrue(activity.shown(R.id.download_button) && activity.shown(R.id.advice_text))
    }

    @Test
    fun noExposedResolutionHidesDownload() {
        // The 720p profile is registered first; for a LIMITED camera with no stream map, the
        // expected verdict is the no-resolution text, with download and advice hidden.
        addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 30)
        val activity = check(mapOf(INFO_SUPPORTED_HARDWARE_LEVEL to INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED))
        assertEquals("API 2 Hardware Level: Limited", activity.text(R.id.hardware_level))
        assertTrue(activity.text(R.id.result_text).startsWith("Your device don't expose any resolution"))
        assertFalse(activity.shown(R.id.download_button) || activity.shown(R.id.advice_text))
    }

    @Test
    fun legacyAdvisesAgainstInstalling() {
        // At the legacy level, the download button shows with the install warning, but the advice
        // text stays hidden.
        val activity = check(limitedCamera(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY))
        assertTrue(activity.text(R.id.result_text).startsWith("Your device has a legacy implementation"))
        assertEquals("We recommend you to don't install the application", activity.text(R.id.install_text))
        assertTrue(activity.shown(R.id.download_button))
        assertFalse(activity.shown(R.id.advice_text))
    }

    @Test
    fun limitedCanDownloadWithAdvice() {
        val activity = check(limitedCamera(INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED))
        // This camera has no high-speed configurations, and the microvideos and photobooth rows
        // are expected to fail.
        assertFalse(activity.passed(R.id.microvideos) || activity.passed(R.id.photobooth))
        assertTrue(activity.text(R.id.result_text).startsWith("Your device has a limited implementation"))
        assertTrue(activity.shown(R.id.download_button) && activity.shown(R.id.advice_text))
    }

    @Test
    fun downloadOpensTheStoreAppElseItsWebPage() {
        val activity = launch()
        val application = RuntimeEnvironment.getApplication()
        // checkActivities(true) makes starting an intent that no registered activity resolves
        // throw ActivityNotFoundException, as on a phone with no matching app.
        shadowOf(application).checkActivities(true)
        // Registers a resolver for that exact view intent; the scheme string serves as both the
        // package name and the class name.
        fun handle(scheme: String, url: String) = shadowOf(application.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = scheme; name = scheme } }
        )
        // Only the web page resolves here, so the first tap must end on the https URL.
        handle("https", "https://play.google.com/store/apps/details?id=com.zensatra.camera")
        activity.findViewById<View>(R.id.download_button)!!.performClick()
        assertEquals("https", shadowOf(application).nextStartedActivity.data!!.scheme)

        // Once the market URI also resolves, the next tap opens it, so the store app is tried
        // before the web page.
        handle("market", "market://details?id=com.zensatra.camera")
        activity.findViewById<View>(R.id.download_button)!!.performClick()
        assertEquals(Uri.parse("market://details?id=com.zensatra.camera"), shadowOf(application).nextStartedActivity.data)
    }

    @Test
    fun backLeavesTheResultsThenTheApp() {
        val activity = check(limitedCamera(INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED))
        // The first back press returns from the results to the main screen without finishing; the
        // second finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.main_layout))
        assertFalse(activity.shown(R.id.result_layout) || activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun activityContainerExtendsTheApps() {
        val activity = launch()
        // The activity's container returns the app's helper instance and adds the activity itself
        // under ACTIVITY_TAG.
        val kodein = activity.provideKodein()
        assertSame(app.kodein.direct.instance<CameraCapabilitiesHelper>(), kodein.direct.instance<CameraCapabilitiesHelper>())
        assertSame(activity, kodein.direct.instance<Activity>(MainActivity.ACTIVITY_TAG))
    }
}
