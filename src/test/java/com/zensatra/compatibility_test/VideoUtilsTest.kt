/*
 * Checks the VideoUtils helpers: merging camcorder profiles into sizes with frame-rate ranges,
 * choosing a size for a named resolution, the margin for slightly smaller sizes, a recorder probe
 * at a speed factor, and the encoding bit rate.
 */
package com.zensatra.compatibility_test

import android.media.CamcorderProfile.*
import android.util.Range
import android.util.Size
import com.zensatra.compatibility_test.VideoUtils.VideoFpsValues
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoUtilsTest {

    @Test
    fun camcorderSizesPreferTheHighSpeedProfileAndSkipEmptyOnes() {
        // The normal and high-speed 720p profiles merge into one size whose range runs from 30 to
        // 120 fps; 1080p has only 30.
        addCamcorderProfile(QUALITY_720P, 1280, 720, 30)
        addCamcorderProfile(QUALITY_HIGH_SPEED_720P, 1280, 720, 120)
        addCamcorderProfile(QUALITY_1080P, 1920, 1080, 30)
        // A 0×0 high-speed 480p profile is registered next to the real 480p one, and the expected
        // map holds no 720×480 entry.
        addCamcorderProfile(QUALITY_HIGH_SPEED_480P, 0, 0, 120)
        addCamcorderProfile(QUALITY_480P, 720, 480, 30)
        assertEquals(
            mapOf(Size(1280, 720) to Range(30, 120), Size(1920, 1080) to Range(30, 30)),
            VideoUtils.getVideoSizesFromCamcorderProfile(0)
        )
    }

    @Test
    fun videoSizeIsTheExactOrTheNearestSmallerOne() {
        val sizes = listOf(Size(640, 480), Size(1280, 720), Size(2560, 1440))
        assertEquals(Size(1280, 720), VideoUtils.getOptimalSizeForVideoResolution(VideoResolution.RES_720P, sizes))
        // For RES_1080P there is no exact match and 2560×1440 is larger, so 1280×720 is the
        // nearest smaller size.
        assertEquals(Size(1280, 720), VideoUtils.getOptimalSizeForVideoResolution(VideoResolution.RES_1080P, sizes))
        assertEquals(VideoResolution.RES_720P, VideoUtils.getCloserResolutionForSize(Size(1600, 1200)))
        assertEquals(VideoResolution.RES_4K, VideoUtils.getCloserResolutionForSize(Size(3840, 2160)))
    }

    @Test
    fun aSmallerSizeMatchesOnlyWithinTheMargin() {
        // A height 4 px short of 1080 still counts as 1080P; 8 px short does not, and a larger
        // size is no match either.
        assertTrue(VideoUtils.isVideoResolutionSupported(VideoResolution.RES_1080P, listOf(Size(1920, 1076))))
        assertFalse(VideoUtils.isVideoResolutionSupported(VideoResolution.RES_1080P, listOf(Size(1920, 1072), Size(2560, 1440))))
    }

    @Test
    fun recorderProbePreparesAndLeavesNoFile() {
        assertTrue(VideoUtils.isSpeedFactorSupported(2, Size(1920, 1080)))
        // The probe's temporary videos directory must exist and be empty afterwards; list()
        // returns null for a missing directory, which the !! turns into a failure.
        assertEquals(0, File(app.getExternalFilesDir("tmp"), "videos").list()!!.size)
    }

    @Test
    fun bitRateScalesWithTheLongSideAndFrameRate() {
        // The size is portrait, so the long side is the height, 1920; the expected 31 457 280
        // equals 30 × 1 048 576.
        assertEquals(31_457_280, VideoUtils.getEncodingBitRate(Size(1080, 1920), VideoFpsValues.fromFpsValue(60).fpsValue))
    }
}
