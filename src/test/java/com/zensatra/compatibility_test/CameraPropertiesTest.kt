/*
 * Checks how CameraPropertiesImpl and CameraCapabilitiesHelper read camera characteristics held by
 * Robolectric's camera service. Each case registers cameras built from key–value maps, mostly the
 * fullFeatures preset with keys added, swapped or removed. It then asserts the derived output
 * sizes, hardware-level flags and text, frame-rate maps and feature flags. Within one test, every
 * camera gets its own id.
 */
package com.zensatra.compatibility_test

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics.*
import android.media.CamcorderProfile
import android.util.Range
import android.util.Size
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraPropertiesTest {

    /**
     * Registers the map under the id and then reads the characteristics back through the camera
     * manager, so the object under test gets them the way the platform hands them over.
     */
    private fun properties(id: String, values: Map<Key<*>, Any>): CameraProperties {
        addCamera(id, values)
        return CameraPropertiesImpl(id, cameraManager.getCameraCharacteristics(id))
    }

    @Test
    fun readsACamerasProperties() {
        // Adds three keys that fullFeatures lacks: a 90° sensor orientation, one AF metering
        // region and an exposure compensation range.
        val camera = properties(
            "0", fullFeatures() + mapOf(
                SENSOR_ORIENTATION to 90, CONTROL_MAX_REGIONS_AF to 1, CONTROL_AE_COMPENSATION_RANGE to Range(-12, 12)
            )
        )
        // Sizes are grouped by format: the BLOB entry gives the JPEG size, YUV_420_888 gives the
        // YUV size and RAW_SENSOR gives the DNG size.
        assertArrayEquals(arrayOf(Size(4000, 3000)), camera.jpegSizes)
        assertArrayEquals(arrayOf(Size(1920, 1080)), camera.yuvSizes)
        assertArrayEquals(arrayOf(Size(4000, 3000)), camera.dngSizes)
        assertTrue(camera.isRear && !camera.isFrontal)
        assertEquals(90, camera.orientation)
        assertEquals("Full", camera.deviceHwText)
        assertTrue(camera.isManualFocusSupported && camera.isIsoSupported && camera.isExposureTimeSupported)
        assertTrue(camera.isWhiteBalanceSupported && camera.isManualModeSupported && camera.isCompensationSupported)
        // CONTROL_MAX_REGIONS_AF is 1 and no AE region count is set, so only AF regions pass.
        assertTrue(camera.isAfRegionSupported && !camera.isAeRegionSupported && camera.videoStabilizationSupported)
        // The range runs from the hyperfocal distance 0.2 up to the minimum focus distance 10.
        assertEquals(Range(0.2f, 10f), camera.focusDistanceRange)
        // 1920×1080 is expected at 30 fps, and 1280×720 at the 240–240 high-speed entry, not the
        // 30–120 or 120–120 entries listed for the same size.
        assertEquals(mapOf(Size(1920, 1080) to Range(30, 30), Size(1280, 720) to Range(240, 240)), camera.resolutionAndFrameRateMap)
        // Only 1280×720 appears among the high-speed configurations, so the high-frame-rate map
        // holds just that size.
        assertEquals(mapOf(Size(1280, 720) to Range(240, 240)), camera.hfrResolutionAndFrameRateMap)
        assertTrue(camera.isSlowMotionSupported)
        assertEquals(Size(1920, 1080), camera.fastMotionResolution)
        assertEquals(listOf(2, 3), camera.fastMotionFactors)
        assertTrue(camera.isFastMotionSupported)
    }

    @Test
    fun eachHardwareLevelIncludesTheOnesBelowIt() {
        val level3 = properties("0", mapOf(INFO_SUPPORTED_HARDWARE_LEVEL to INFO_SUPPORTED_HARDWARE_LEVEL_3))
        assertTrue(level3.isLevel3Hw && level3.isFullHw && level3.isLimitedHw && level3.isLegazyHw)
        assertEquals("Level 3", level3.deviceHwText)
        val legacy = properties("1", mapOf(INFO_SUPPORTED_HARDWARE_LEVEL to INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY))
        assertFalse(legacy.isLimitedHw)
        assertEquals("Legacy", legacy.deviceHwText)
        // EXTERNAL matches none of the named levels and reads as Unknown.
        assertEquals("Unknown", properties("2", mapOf(INFO_SUPPORTED_HARDWARE_LEVEL to INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL)).deviceHwText)
        // A missing level reads as 0, which is LIMITED.
        assertEquals("Limited", properties("3", mapOf(LENS_FACING to LENS_FACING_BACK)).deviceHwText)
    }

    @Test
    fun frameRatesFallBackToCamcorderProfilesWithoutAStreamConfiguration() {
        // The profile is registered before the camera, so the fallback finds a 720p profile at 30
        // fps for camera 0.
        addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 30)
        val camera = properties("0", mapOf(INFO_SUPPORTED_HARDWARE_LEVEL to INFO_SUPPORTED_HARDWARE_LEVEL_FULL))
        assertEquals(mapOf(Size(1280, 720) to Range(30, 30)), camera.resolutionAndFrameRateMap)
        // Exactly one NullPointerException is expected to be logged through
        // Crashlytics.logException, which writes under the tag Crashlytics; single() fails on zero
        // entries or on several.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").single().throwable is NullPointerException)
        assertEquals(0, camera.dngSizes.size)
    }

    @Test
    fun slowMotionNeedsLimitedHardwareAndARearLens() {
        // All other full features are kept, so first the front lens alone, then the legacy level
        // alone, must turn slow motion off.
        assertFalse(properties("0", fullFeatures() + (LENS_FACING to LENS_FACING_FRONT)).isSlowMotionSupported)
        assertFalse(properties("1", fullFeatures(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)).isSlowMotionSupported)
    }

    @Test
    fun helperPassesACheckWhenAnyCameraDoesAndNamesTheFirstCamerasLevel() {
        // Camera 0 is a legacy camera with a RAW_SENSOR output; camera 1 is a limited front camera
        // with no stream map.
        addCamera(
            "0", mapOf(
                INFO_SUPPORTED_HARDWARE_LEVEL to INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                SCALER_STREAM_CONFIGURATION_MAP to streamMap(listOf(ImageFormat.RAW_SENSOR to Size(4000, 3000), ImageFormat.PRIVATE to Size(1280, 720)))
            )
        )
        addCamera("1", mapOf(INFO_SUPPORTED_HARDWARE_LEVEL to INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, LENS_FACING to LENS_FACING_FRONT))
        val helper = CameraCapabilitiesHelper(cameraManager)
        // The level text follows camera 0, even though camera 1 ranks higher.
        assertEquals("Legacy", helper.getHardwareLevelText())
        // isRawSupported passes through camera 0 and isLimited through camera 1; neither camera
        // reaches FULL or sets focus-distance keys, so those checks stay false.
        assertTrue(helper.isCameraSupported() && helper.isRawSupported() && helper.isLimited())
        assertFalse(helper.isFullHw() || helper.isManualFocusSupported())
    }
}
