/*
 * Runs a camera compatibility check through a capabilities helper taken from a Kodein container
 * and shows which features the device supports. Pressing start shows a progress indicator and
 * launches a coroutine. It queries the helper on the IO dispatcher, waits one second, then goes
 * back to the lifecycle context to set the icons and swap the main layout for the results. A chain
 * of conditions picks a verdict message. Back returns from the results to the main screen, and the
 * download button opens the store listing, with a web page as fallback.
 */
package com.zensatra.compatibility_test

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.android.synthetic.main.main_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance

class MainActivity : AppCompatActivity(), KodeinAware, CameraKodein {

    companion object {
        const val ACTIVITY_TAG = "ActivityTag"
    }

    /**
     * Built on first access. It binds this activity both as CameraKodein and as an Activity tagged
     * ACTIVITY_TAG, then extends app.kodein so that the application's bindings resolve here too.
     */
    override val kodein = Kodein.lazy {
            bind<CameraKodein>() with instance(this@MainActivity)
            bind<Activity>(ACTIVITY_TAG) with instance(this@MainActivity)
            extend(app.kodein)
        }

    /**
     * Resolved from the container above through a Kodein delegate, not assigned in onCreate.
     */
    private val capabilitiesHelper: CameraCapabilitiesHelper by instance()

    /**
     * Hands out the same activity-level container, so code that receives this activity as
     * CameraKodein sees the bindings made above.
     */
    override fun provideKodein(): Kodein = kodein

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        // Starting state: only the main layout is visible, and the result layout appears once a
        // check has finished.
        main_layout.visibility = View.VISIBLE
        result_layout.visibility = View.GONE

        start_button.setOnClickListener {
            // The progress view takes the button's place, so no second check can be started from
            // the button while one is running.
            progress.visibility = View.VISIBLE
            start_button.visibility = View.GONE
            checkCapabilities()
        }

        download_button.setOnClickListener {
            // The market scheme targets an installed store app. If nothing handles it,
            // ActivityNotFoundException sends the user to the same listing on the web.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.zensatra.camera")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.zensatra.camera")))
            }
        }
    }

    // Queries the camera capabilities off the main thread, then shows the results.
    private fun checkCapabilities() {
        lifecycleScope.launch {
            // Every capability query runs here on the IO dispatcher, so slow camera lookups stay
            // off the UI thread.
            withContext(Dispatchers.IO) {
                val hardwareLevel =  capabilitiesHelper.getHardwareLevelText()

                val manualFocusSupported = capabilitiesHelper.isManualFocusSupported()
                val manualWhiteBalanceSupported = capabilitiesHelper.isWhiteBalanceSupported()
                val manualIsoSupported = capabilitiesHelper.isIsoSupported()
                val manualTimeExposureSupported = capabilitiesHelper.isTimeExposureSupported()
                // Micro video support is not queried on its own: it is the result of isFullHw.
                val microVideosSupported = capabilitiesHelper.isFullHw()
                val rawSupported = capabilitiesHelper.isRawSupported()
                val videoStabilizationSupported = capabilitiesHelper.isVideoStabilizationSupported()
                val slowMotionSupported = capabilitiesHelper.isSlowMotionSupported()
                val fastMotionSupported = capabilitiesHelper.isFastMotionSupported()
                val photoBoothSupported = capabilitiesHelper.isPhotoBoothSupported()

                // Suspends without blocking the IO thread and keeps the progress view up for at
                // least one second.
                delay(1000)
                // The lifecycleScope context carries the main dispatcher, so every view change
                // below runs on the UI thread.
                withContext(lifecycleScope.coroutineContext) {

                    hardware_level.text = "API 2 Hardware Level: $hardwareLevel"

                    manual_focus.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(manualFocusSupported), null, null, null)
                    manual_white_balance.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(manualWhiteBalanceSupported), null, null, null)
                    manual_iso.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(manualIsoSupported), null, null, null)
                    manual_time_exposure.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(manualTimeExposureSupported), null, null, null)
                    raw.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(rawSupported), null, null, null)
                    microvideos.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(microVideosSupported), null, null, null)
                    video_stabilization.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(videoStabilizationSupported), null, null, null)
                    slow_motion.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(slowMotionSupported), null, null, null)
                    fast_motion.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(fastMotionSupported), null, null, null)
                    photobooth.setCompoundDrawablesWithIntrinsicBounds(getResultDrawable(photoBoothSupported), null, null, null)

                    // The start button and progress view are reset before the layouts swap, so
                    // after going back the check can be run again.
                    start_button.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                    main_layout.visibility = View.GONE
                    result_layout.visibility = View.VISIBLE

                    // Conditions are tested in order and only the first match applies. For
                    // example, if every feature is supported except raw, this branch fails. The
                    // next one then tests isFullHw again, this time on the UI thread, and if it is
                    // true it shows the partial-support message.
                    if (manualFocusSupported
                        && manualWhiteBalanceSupported
                        && manualIsoSupported
                        && manualTimeExposureSupported
                        && rawSupported
                        && microVideosSupported
                        && videoStabilizationSupported
                        && slowMotionSupported
                        && fastMotionSupported
                        && photoBoothSupported) {

                        download_button.visibility = View.VISIBLE
                        advice_text.visibility = View.VISIBLE
                        result_text.text = "Your device is fully compatible with Camera X"

                    } else if (capabilitiesHelper.isFullHw()) {

                        download_button.visibility = View.VISIBLE
                        advice_text.visibility = View.VISIBLE
                        result_text.text =
                            "Your device doesn't support some of the features of Camera X. However, you should be able to keep using it without unexpected errors"

                    } else if (!capabilitiesHelper.isCameraSupported()) {

                        // This is the only verdict that hides both the download button and the
                        // advice text.
                        download_button.visibility = View.GONE
                        advice_text.visibility = View.GONE
                        result_text.text =
                            "Your device don't expose any resolution on his Camera 2 API implementation. The application will not work"

                    } else if (!capabilitiesHelper.isLimited()) {

                        download_button.visibility = View.VISIBLE
                        advice_text.visibility = View.GONE
                        // install_text is set only in this branch, and nothing else here resets
                        // it.
                        install_text.text = "We recommend you to don't install the application"
                        result_text.text =
                            "Your device has a legacy implementation of Camera 2 API. \n\n" +
                                    "It's possible that the application will not work. Also you could suffer unexpected errors while using the application"
                    } else {

                        download_button.visibility = View.VISIBLE
                        advice_text.visibility = View.VISIBLE
                        result_text.text =
                            "Your device has a limited implementation of Camera 2 API.\n" +
                                    " You can download the app but some of the features would not be fully available for you"
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // While results are showing, back returns to the main screen instead of finishing the
        // activity. The start button was already made visible when the results appeared.
        if (result_layout.visibility == View.VISIBLE) {
            main_layout.visibility = View.VISIBLE
            result_layout.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns the check icon for true and the cancel icon for false. The callers place it as the
     * left compound drawable of each feature row.
     */
    private fun getResultDrawable(success: Boolean): Drawable? {
        return if (success) {
            getDrawable(R.drawable.ic_check_circle_black_24dp)
        } else {
            getDrawable(R.drawable.ic_cancel_black_24dp)
        }
    }
}
